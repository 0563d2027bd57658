/*
 * Lists finished uploads, each row showing the local file name, the remote folder it went to and
 * an icon. For JPEG files, LoadImageAsyncTask decodes a thumbnail off the UI thread. The result is
 * kept in a per-adapter cache of soft references keyed by absolute local path. Other files get an
 * icon chosen by type. The image view's tag carries that same path, so a late result for a
 * recycled row is ignored.
 */
package cn.belrifen.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.engine.LoadImageAsyncTask;
import cn.belrifen.android.model.UploadedFile;
import cn.belrifen.android.util.Utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已完成上传的文件
 * 
 */
public class FileUploadedAdapter extends BaseAdapter {
	private Context context; // 运行上下文
	private List<UploadedFile> compleList; // 完成上传的列表
	/**
	 * Soft references let the runtime reclaim bitmaps under memory pressure; a cleared entry stays
	 * in the map and is reloaded on the next bind.
	 */
	private Map<String, SoftReference<Bitmap>> iconCache;

	/**
	 * Swaps the list without notifying observers, so callers redraw through notifyDataSetChanged.
	 */
	public void setCompleList(List<UploadedFile> compleList) {
		this.compleList = compleList;
	}

	// 构造器
	public FileUploadedAdapter(Context context, List<UploadedFile> compleList) {
		this.context = context;
		this.compleList = compleList;
		iconCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	@Override
	public int getCount() {
		return compleList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_file_uploaded, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
			holder.fileNameTextView = (TextView) convertView.findViewById(R.id.tv_file_name);
			holder.fileRemoteTextView = (TextView) convertView.findViewById(R.id.tv_file_remote);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UploadedFile file = compleList.get(position);
		if (holder.fileNameTextView != null) {
			// The name comes from the local file, while the line below shows the remote side.
			holder.fileNameTextView.setText(file.getFile().getFile().getName());
		}
		String path = file.getRemotePath();
		// Shows the file's folder with its trailing slash, e.g. "/docs/a.jpg" gives "/docs/" and
		// "/a.jpg" gives "/".
		holder.fileRemoteTextView.setText(path.substring(0, path.lastIndexOf("/") + 1));

		if (holder.imageView != null) {
			// Marks the file the row shows, so a recycled row drops a late thumbnail.
			holder.imageView.setTag(file.getFile().getFile().getAbsolutePath());
			if(BelrifenConst.FileType.BT_JPG == file.getFile().getIcon()){
				final String iconAbsolutePath = file.getFile().getFile().getAbsolutePath();
				// A cache hit with a live bitmap is shown at once; a hit whose bitmap was
				// reclaimed, or a miss, starts a fresh load.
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
			}else{
				// Non-JPEG files show a fixed icon picked from the file's icon code.
				holder.imageView.setImageResource(Utils.getDetailsIcon(file.getFile().getIcon()));
			}

		}
		return convertView;
	}

	/**
	 * Shows a placeholder, then the decoded bitmap or the placeholder again on failure; success
	 * fills the cache. A result for a row that shows another file by then is dropped.
	 */
	private void loadImage(Context context, final ImageView imageView, final String iconAbsolutePath) {
		LoadImageAsyncTask task = new LoadImageAsyncTask(context, new LoadImageAsyncTask.LoadImageAsyncTaskCallback() {

			@Override
			public void beforeLoadImage() {
				// The placeholder covers whatever the recycled view showed until the decode
				// finishes.
				imageView.setImageResource(R.drawable.img);
			}

			@Override
			public void afterLoadImage(Bitmap bitmap) {
				if (!iconAbsolutePath.equals(imageView.getTag())) {
					return;
				}
				if (null != bitmap) {
					imageView.setImageBitmap(bitmap);
					// Only successful decodes are cached, so a file that failed is tried again
					// each time its row is bound.
					iconCache.put(iconAbsolutePath, new SoftReference<Bitmap>(bitmap));
				} else {
					imageView.setImageResource(R.drawable.img);
				}
			}
		});
		task.execute(new String[] { iconAbsolutePath });
	}

	private class ViewHolder {
		ImageView imageView;
		TextView fileNameTextView; // 文件名
		TextView fileRemoteTextView; // 上传目录
	}
}
