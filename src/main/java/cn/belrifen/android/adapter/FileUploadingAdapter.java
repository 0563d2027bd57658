/*
 * Drives the upload queue list, one row per UploadingFile with its name, a status icon, a status
 * text, a progress bar, a thumbnail and a cancel button. getView reads each file's
 * progress-listener status to choose between preparing, running and paused displays. Cancelling
 * removes the entry from the shared list, announces it by broadcast, flags the transfer as
 * cancelled and deletes its stored block records. JPEG thumbnails load asynchronously into a
 * soft-reference cache keyed by local absolute path, which getIconCache exposes to other code.
 */
package cn.belrifen.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.datasets.UploadFileBlockTable;
import cn.belrifen.android.engine.LoadImageAsyncTask;
import cn.belrifen.android.model.UploadingFile;
import cn.belrifen.android.util.Utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 上传管理
 * 
 */
public class FileUploadingAdapter extends BaseAdapter {
	private Context context;
	private List<UploadingFile> uploadingList;
	/**
	 * Soft references let bitmaps be reclaimed under memory pressure; the key stays in the map and
	 * getView reloads when the reference comes back empty.
	 */
	private Map<String, SoftReference<Bitmap>> iconCache;

	/**
	 * Hands out the live map, so outside changes to it affect what this adapter shows.
	 */
	public Map<String, SoftReference<Bitmap>> getIconCache() {
		return iconCache;
	}

	public FileUploadingAdapter(Context context, List<UploadingFile> uploadingList) {
		this.context = context;
		this.uploadingList = uploadingList;
		iconCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	@Override
	public int getCount() {
		return uploadingList.size();
	}

	@Override
	public Object getItem(int position) {
		return uploadingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_file_upload, null);
			holder = new ViewHolder();
			holder.cancelBtn = (Button) convertView.findViewById(R.id.bn_cancel);
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
			holder.stateImageView = (ImageView) convertView.findViewById(R.id.iv_state);
			holder.fileNameTextView = (TextView) convertView.findViewById(R.id.tv_file_name);
			holder.prepareText = (TextView) convertView.findViewById(R.id.tv_prepare);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.updateProgress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UploadingFile file = uploadingList.get(position);
		if (holder.cancelBtn != null) {
			// Set on every bind so a recycled button acts on the file now in this row.
			holder.cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a still-listed file is removed and announced; the cancel status, the
					// doing flag and the block-record delete run on every tap.
					if(uploadingList.contains(file)){
						uploadingList.remove(file);
						notifyDataSetChanged();
						Intent intent = new Intent("com.hengwei.android.belrifen.ui.UploadFragment");
						context.sendBroadcast(intent);
					}
					file.getListener().setStatus(ProgressListener.ProgressType.CANCEL);
					file.setDoing(false);
					// Deletes the block records for this pair of local absolute path and remote
					// path.
					UploadFileBlockTable.delete(file.getFile().getFile().getAbsolutePath(),file.getRemotePath());
				}
			});
		}
		holder.fileNameTextView.setText(file.getFile().getFile().getName());
		ProgressListener.ProgressType state = file.getListener().getStatus();
		// A running file at zero progress shows the preparing text with no bar or status icon.
		// Once progress is above zero, the upload icon, the running text and the bar appear.
		if (state == ProgressListener.ProgressType.RUN) {
			if (file.getProgress() == 0) {
				holder.stateImageView.setVisibility(View.GONE);
				holder.pb.setVisibility(View.GONE);
				holder.prepareText.setText(R.string.prepare_upload);
			} else {
				holder.stateImageView.setVisibility(View.VISIBLE);
				holder.stateImageView.setBackgroundResource(R.drawable.job_status_up);
				holder.prepareText.setText(R.string.ing_upload);
				holder.pb.setVisibility(View.VISIBLE);
				holder.pb.setProgress(file.getProgress());
			}
		} else if (state == ProgressListener.ProgressType.WAIT) {
			holder.pb.setVisibility(View.GONE);
			holder.stateImageView.setVisibility(View.VISIBLE);
			holder.stateImageView.setBackgroundResource(R.drawable.job_status_pause);
			holder.prepareText.setText(R.string.pause_upload);
		}
		
		// Marks the file the row shows, so a recycled row drops a late thumbnail.
		holder.imageView.setTag(file.getFile().getFile().getAbsolutePath());
		if (BelrifenConst.FileType.BT_JPG == file.getFile().getIcon()) {
			final String iconAbsolutePath = file.getFile().getFile().getAbsolutePath();
			// A cache hit with a live bitmap is shown directly; a reclaimed bitmap or a miss
			// starts LoadImageAsyncTask.
			if (iconCache.containsKey(iconAbsolutePath)) {
				SoftReference<Bitmap> softref = iconCache.get(iconAbsolutePath);
				if (null != softref) {
					Bitmap bitmap = softref.get();
					if (null != bitmap) {
						holder.imageView.setImageBitmap(bitmap);
					} else {
						loadImage(context, holder.imageView, iconAbsolutePath);
					}
				}
			} else {
				loadImage(context, holder.imageView, iconAbsolutePath);
			}
		} else {
			// Non-JPEG files take a fixed icon chosen from their icon code.
			holder.imageView.setImageResource(Utils.getDetailsIcon(file.getFile().getIcon()));
		}
		return convertView;
	}
	
	/**
     * 加载图片
     * @param context 运行上下文
     * @param imageView 显示图片的视图
     * @param iconAbsolutePath 图片绝对路径
     */
    public void loadImage(Context context, final ImageView imageView, final String iconAbsolutePath) {
        LoadImageAsyncTask task = new LoadImageAsyncTask(context, new LoadImageAsyncTask.LoadImageAsyncTaskCallback() {

            @Override
            public void beforeLoadImage() {
                imageView.setImageResource(R.drawable.img);
            }

            @Override
            public void afterLoadImage(Bitmap bitmap) {
                // The tag set in getView names the file the view now shows, so a result for any
                // other path is dropped.
                if (!iconAbsolutePath.equals(imageView.getTag())) {
                    return;
                }
                if (null != bitmap) {
                    imageView.setImageBitmap(bitmap);
                    // Only successful decodes are cached, so a failed file is retried on its next
                    // bind.
                    iconCache.put(iconAbsolutePath, new SoftReference<Bitmap>(bitmap));
                } else {
                    imageView.setImageResource(R.drawable.img);
                }
            }
        });
        task.execute(new String[] { iconAbsolutePath });
    }

	private class ViewHolder {
		Button cancelBtn;
		ImageView imageView;
		ImageView stateImageView;
		TextView fileNameTextView; // 文件名
		TextView prepareText;
		ProgressBar pb;
	}

}
