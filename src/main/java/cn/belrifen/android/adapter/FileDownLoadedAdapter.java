/*
 * Lists downloaded files from their local copies: name and size come from the file on disk at
 * getLocalPath. Image files get a thumbnail decoded in the background, and the ImageView's tag
 * holds the path it should show, so a late result for a recycled row is dropped.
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
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.List;

/**
 * Downloaded files: rows show the file's icon (a thumbnail for images), its name and the size
 * of the local copy.
 */
public class FileDownLoadedAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Read directly; changes made by the owner appear after notifyDataSetChanged.
	 */
	private List<MiniFile> files;

	public FileDownLoadedAdapter(Context context, List<MiniFile> files) {
		this.context = context;
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_file_comple, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
			holder.fileNameTextView = (TextView) convertView.findViewById(R.id.tv_file_name);
			holder.fileSizeTextView = (TextView) convertView.findViewById(R.id.tv_file_size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MiniFile file = files.get(position);
		File localFile = new File(file.getLocalPath());
		holder.fileNameTextView.setText(localFile.getName());
		// File.length() gives 0 when the local copy is missing, so a deleted file shows as zero
		// size.
		holder.fileSizeTextView.setText(Utils.formatSize(localFile.length()));
		if (BelrifenConst.FileType.BT_JPG == file.getFileMimeType()) {
			loadImage(holder.imageView, file.getLocalPath());
		} else {
			// Clearing the tag makes any pending thumbnail for this recycled view fail the path
			// check in afterLoadImage.
			holder.imageView.setTag(null);
			holder.imageView.setImageResource(Utils.getDetailsIcon(file.getFileMimeType()));
		}
		return convertView;
	}

	/**
	 * Shows the image icon, then the thumbnail of the local image if the row still shows it.
	 */
	private void loadImage(final ImageView imageView, final String localPath) {
		// Tagging before starting the task marks which path the view now wants; a later bind
		// retags it.
		imageView.setTag(localPath);
		new LoadImageAsyncTask(context, new LoadImageAsyncTask.LoadImageAsyncTaskCallback() {

			@Override
			public void beforeLoadImage() {
				imageView.setImageResource(R.drawable.img);
			}

			@Override
			public void afterLoadImage(Bitmap bitmap) {
				// A null bitmap leaves the placeholder; a mismatched tag means the row was rebound
				// meanwhile.
				if (bitmap != null && localPath.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}).execute(localPath);
	}

	private class ViewHolder {
		ImageView imageView;
		TextView fileNameTextView; // 文件名
		TextView fileSizeTextView; // 文件大小
	}
}
