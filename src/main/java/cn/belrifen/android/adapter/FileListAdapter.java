/*
 * Binds a browsable list of MiniFile entries to rows that show an icon, name, size, update time, a
 * selection checkbox and a download marker. The list and a list of hashes are swapped in through
 * setters that redraw at once, while the visible flag only takes effect on the next bind. For each
 * row, getView chooses the icon from the file type and then from the MIME type, loading JPEG
 * thumbnails through the shared image loader. It resets each optional view so that recycled rows
 * carry nothing over.
 */
package cn.belrifen.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.component.AnimateFirstDisplayListener;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

	private List<MiniFile> fileList;
	private Context context;
	/**
	 * Hashes of files to mark with the download icon; null hides the marker on every row.
	 */
	private List<String> hashList;
	private boolean visible;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public List<MiniFile> getFileList() {
		return fileList;
	}

	public void setHashList(List<String> hashList) {
		this.hashList = hashList;
		notifyDataSetChanged();
	}

	public void setFileList(List<MiniFile> fileList) {
		this.fileList = fileList;
		notifyDataSetChanged();
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible
	 *            the visible to set
	 */
	public void setVisible(boolean visible) {
		// Does not redraw: the checkboxes follow this flag at the next getView call, so callers
		// notify the adapter when it changes.
		this.visible = visible;
	}

	public FileListAdapter(Context context) {
		this.context = context;
	}

	public FileListAdapter(Context context, List<MiniFile> fileList) {
		this.context = context;
		this.fileList = fileList;
	}

	@Override
	public int getCount() {
		// A null list, as left by the one-argument constructor, counts as empty.
		return (fileList != null ? fileList.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img) // 在ImageView加载过程中显示图片
		.showImageForEmptyUri(R.drawable.img_list_error) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.img_list_error) // 设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
		.build(); // 创建配置过得DisplayImageOption对象
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_file, null);
			holder = new ViewHolder();
			holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.flie_linearLayout);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
			holder.fileName = (TextView) convertView.findViewById(R.id.tv_file_name);
			holder.fileSize = (TextView) convertView.findViewById(R.id.tv_file_size);
			holder.fileDate = (TextView) convertView.findViewById(R.id.tv_file_date);
			holder.cbFile = (CheckBox) convertView.findViewById(R.id.cb_file);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageView iv_download = (ImageView) convertView.findViewById(R.id.iv_download); 
		MiniFile file = (MiniFile) getItem(position);
		if (BelrifenConst.FileType.BACK_UP_LEVEL == file.getFileMimeType()) {
			holder.cbFile.setVisibility(View.GONE);
		}
		String hash = file.getFileHash();
		// The marker shows only when the file has a non-empty hash that is in hashList, e.g. hash
		// "ab" with hashList ["ab"] shows it. An empty or null hash, or no hashList, hides it.
		if ("".equals(hash) || hash == null || hashList == null ) {
			iv_download.setVisibility(View.GONE);
		} else {
			if(hashList.contains(hash)){
				iv_download.setVisibility(View.VISIBLE);
			} else {
				iv_download.setVisibility(View.GONE);
			}
		}

		// Types 1, 2, 3 and 16 map to fixed folder icons, with 2 and 3 sharing one; any other type
		// is a file drawn by its MIME type.
		if (file.getFileType() == 1L) {
			holder.icon.setImageResource(R.drawable.folder);
		}else if (file.getFileType() == 2L) {
			holder.icon.setImageResource(R.drawable.sharefolder);
		}else if (file.getFileType() == 3L) {
			holder.icon.setImageResource(R.drawable.sharefolder);
		}else if (file.getFileType() == 16L) {
			holder.icon.setImageResource(R.drawable.publicfolder);
		} else {
			if(BelrifenConst.FileType.BT_JPG == file.getFileMimeType()){
				Belrifen.imageLoader.displayImage(Utils.getThumImageUrlX64(file), holder.icon, options, animateFirstListener);
			}else{
				holder.icon.setImageResource(Utils.getDetailsIcon(file.getFileMimeType()));
			}
			
		}
		// The detail line appears only when the size is non-zero and the update time is non-empty.
		// Its size and date views are then shown or hidden one by one.
		if(file.getFileSize() != 0 && (!"".equals(file.getFileSize()) || file.getFileUpdateTime().length() != 0) && !"".equals(file.getFileUpdateTime())) {
			holder.linearLayout.setVisibility(View.VISIBLE);
			if(file.getFileSize() != 0 && !"".equals(file.getFileSize())) {
				holder.fileSize.setVisibility(View.VISIBLE);
				holder.fileSize.setText("" + Utils.formatSize(file.getFileSize()));
			} else {
				holder.fileSize.setVisibility(View.GONE);
			}
			if(file.getFileUpdateTime().length() != 0 && !"".equals(file.getFileUpdateTime())) {
				holder.fileDate.setVisibility(View.VISIBLE);
				holder.fileDate.setText(Utils.formatTime(file.getFileUpdateTime()));
			} else {
				holder.fileDate.setVisibility(View.GONE);
			}
		} else {
			holder.linearLayout.setVisibility(View.GONE);
		}
		
		// Visibility is set in both branches here, so this block decides the checkbox whatever the
		// earlier back-up-level check did. The checkbox shows only in selection mode on rows that
		// Utils.isReturnLevel rejects. The checked state is set both ways so a recycled row keeps
		// no old tick.
		if (visible && !Utils.isReturnLevel(context, file)) {
			holder.cbFile.setVisibility(View.VISIBLE);
			if (file.isChecked()) {
				holder.cbFile.setChecked(true);
			} else {
				holder.cbFile.setChecked(false);
			}

		} else {
			holder.cbFile.setVisibility(View.GONE);
		}
		// An empty path shows no name, not the one from the recycled row.
		if(!"".equals(file.getFilePath())){
			// File.getName keeps the last path segment, e.g. "/docs/a.txt" gives "a.txt".
			holder.fileName.setText(new File(file.getFilePath()).getName());
		} else {
			holder.fileName.setText("");
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
		TextView fileName;
		TextView fileSize;
		TextView fileDate;	
		LinearLayout linearLayout;
		CheckBox cbFile;
	} 

}
