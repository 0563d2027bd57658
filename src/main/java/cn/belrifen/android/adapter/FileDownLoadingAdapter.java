/*
 * Backs a list of in-progress downloads, one row per MiniFile, showing its name, a preparing label
 * or a progress bar, an icon and a cancel button. Rows are recycled through a ViewHolder kept in
 * the view's tag. The cancel handler shares the list, removes entries from it and tells other
 * components through a broadcast. refreshList swaps in the download producer's current list. JPEG
 * files get a thumbnail from the shared image loader, and other files get a fixed icon.
 */
package cn.belrifen.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.component.AnimateFirstDisplayListener;
import cn.belrifen.android.engine.DownLoadProducer;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

/***
 * 下载管理
 * 
 */
public class FileDownLoadingAdapter extends BaseAdapter {
    private Context context;
    private List<MiniFile> miniFiles;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public FileDownLoadingAdapter(Context context, List<MiniFile> miniFiles) {
        this.context = context;
        this.miniFiles = miniFiles;
    }

    /**
     * Replaces the backing list with the producer's current one without notifying observers, so
     * callers need notifyDataSetChanged afterwards for the list to redraw.
     */
    public void refreshList(){
    	miniFiles = DownLoadProducer.getInstance().getFiles();
    }
    @Override
    public int getCount() {
        return miniFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return miniFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img) // 在ImageView加载过程中显示图片
				.showImageForEmptyUri(R.drawable.img) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.img_error) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.build(); // 创建配置过得DisplayImageOption对象
    	ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_file_download, null);
            holder = new ViewHolder();
            holder.cancelBtn = (Button) convertView.findViewById(R.id.bn_cancel);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_file_icon);
            holder.fileNameTextView = (TextView) convertView.findViewById(R.id.tv_file_name);
            holder.prepareText = (TextView) convertView.findViewById(R.id.tv_prepare);
            holder.pb = (ProgressBar) convertView.findViewById(R.id.updateProgress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MiniFile file = miniFiles.get(position);
        String remotePath = file.getFilePath();
        if (holder.cancelBtn != null) {
			// The listener is set on every bind, so a recycled button cancels the file now in this
			// row and not the one the view was first created for.
			holder.cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removal and the broadcast happen only while the file is still listed. The
					// status change, the doing flag and the producer clean-up below run on every
					// tap, even a repeated one.
					if(miniFiles.contains(file)){
						miniFiles.remove(file);
						notifyDataSetChanged();
						Intent intent = new Intent("com.hengwei.android.belrifen.ui.DownloadFragment");
						context.sendBroadcast(intent);
					}
					file.getListener().setStatus(ProgressListener.ProgressType.CANCEL);
					file.setDoing(false);
					DownLoadProducer.getInstance().clean();
				}
			});
		}
        // Takes the text after the last slash, e.g. "/docs/a.txt" gives "a.txt"; a path with no
        // slash has lastIndexOf -1, so the whole string is kept.
        holder.fileNameTextView.setText(remotePath.substring(remotePath.lastIndexOf("/") + 1, remotePath.length()));
        // Zero progress means nothing has been reported yet, so the preparing label replaces the
        // bar. Each branch sets both views because rows are recycled.
        if(file.getProgress() == 0){ 
        	holder.pb.setVisibility(View.GONE);
        	holder.prepareText.setVisibility(View.VISIBLE);
        }else{
        	holder.prepareText.setVisibility(View.GONE);
        	holder.pb.setVisibility(View.VISIBLE);
        	holder.pb.setProgress(file.getProgress());
        }
        
		// File type 1 shows the folder icon and type 2 the public-folder icon; any other type is a
		// file whose icon depends on its MIME type.
		if (file.getFileType() == 1L) {
			holder.iv.setImageResource(R.drawable.folder);
		} else if (file.getFileType() == 2L){ 
			holder.iv.setImageResource(R.drawable.publicfolder);
		}else {
			if(BelrifenConst.FileType.BT_JPG == file.getFileMimeType()){
				Belrifen.imageLoader.displayImage(Utils.getThumImageUrlX64(file), holder.iv, options, animateFirstListener);
			}else{
				holder.iv.setImageResource(Utils.getDetailsIcon(file.getFileMimeType()));
			}
			
		}

        return convertView;
    }

    private class ViewHolder {
        Button cancelBtn;
        ImageView iv;
        TextView fileNameTextView;
        TextView prepareText;
        ProgressBar pb;
    }

}
