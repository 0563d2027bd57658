/*
 * Shows the chooser's remote listing: setFileList swaps in a new list and refreshes, and getView
 * binds each row from its MiniFile. The icon comes from the numeric file type for folders, from a
 * thumbnail loaded through the shared Belrifen.imageLoader for images, or from a mime-type icon
 * otherwise. Folders and the return row hide size and date and never get a checkbox. The checkbox
 * only mirrors MiniFile.isChecked; this adapter never changes it, so whoever toggles a file must
 * refresh the adapter.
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
import java.util.ArrayList;

/**
 * Remote file list of the file chooser offered to other apps. Rows show icon, name, size and
 * date; in multi-select mode the files (not the folders nor the return row) get a checkbox
 * that shows whether they are picked.
 */
public class FileChooserAdapter extends BaseAdapter {
	private Context context;
	private boolean isMultiselect;
	/**
	 * Null until the first setFileList; getCount then reports 0, while getItem and getView expect
	 * it to be set.
	 */
	private ArrayList<MiniFile> fileList;
	/**
	 * Fades each thumbnail uri in only the first time it is shown in the process.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Thumbnail options: a placeholder while loading, the error icon for an empty uri or a
	 * failure, cached in memory and on disc, decoded as RGB_565 and turned by EXIF data.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img)
			.showImageForEmptyUri(R.drawable.img_list_error)
			.showImageOnFail(R.drawable.img_list_error)
			.cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.build();

	/**
	 * @param isMultiselect
	 *            whether several files can be picked
	 */
	public FileChooserAdapter(Context context, boolean isMultiselect) {
		this.context = context;
		this.isMultiselect = isMultiselect;
	}

	/**
	 * Shows the given list.
	 */
	public void setFileList(ArrayList<MiniFile> fileList) {
		// The list is kept as given, so a caller that changes it later must call
		// notifyDataSetChanged or setFileList again.
		this.fileList = fileList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// empty until the first list arrives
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
		ViewHolder holder;
		// Inflates and caches the child views once per row view; a recycled view gets its holder
		// back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_file, parent, false);
			holder = new ViewHolder();
			holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.flie_linearLayout);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
			holder.fileName = (TextView) convertView.findViewById(R.id.tv_file_name);
			holder.fileSize = (TextView) convertView.findViewById(R.id.tv_file_size);
			holder.fileDate = (TextView) convertView.findViewById(R.id.tv_file_date);
			holder.cbFile = (CheckBox) convertView.findViewById(R.id.cb_file);
			// the downloaded mark of the file browser has no meaning here
			convertView.findViewById(R.id.iv_download).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MiniFile file = fileList.get(position);
		// Only the last path segment is shown, e.g. "/docs/a.txt" gives "a.txt".
		holder.fileName.setText(new File(file.getFilePath()).getName());
		boolean isFolder = Utils.isFolder(file);
		boolean isReturn = Utils.isReturnLevel(context, file);

		// icon: folder types 1 folder, 2 and 3 share folder, 16 public folder
		if (file.getFileType() == 1L) {
			holder.icon.setImageResource(R.drawable.folder);
		} else if (file.getFileType() == 2L || file.getFileType() == 3L) {
			holder.icon.setImageResource(R.drawable.sharefolder);
		} else if (file.getFileType() == 16L) {
			holder.icon.setImageResource(R.drawable.publicfolder);
		} else if (BelrifenConst.FileType.BT_JPG == file.getFileMimeType()) {
			// Needs Belrifen.onCreate to have initialised the loader; the thumbnail URL is built
			// by Utils from the file.
			Belrifen.imageLoader.displayImage(Utils.getThumImageUrlX64(file), holder.icon,
					options, animateFirstListener);
		} else {
			holder.icon.setImageResource(Utils.getDetailsIcon(file.getFileMimeType()));
		}

		// size and date for files only
		if (isFolder || isReturn) {
			// Each visibility is set on both branches because a recycled view keeps whatever its
			// previous row set.
			holder.linearLayout.setVisibility(View.GONE);
		} else {
			holder.linearLayout.setVisibility(View.VISIBLE);
			holder.fileSize.setText(Utils.formatSize(file.getFileSize()));
			// An empty update time hides the date rather than formatting it.
			if (!"".equals(file.getFileUpdateTime())) {
				holder.fileDate.setVisibility(View.VISIBLE);
				holder.fileDate.setText(Utils.formatTime(file.getFileUpdateTime()));
			} else {
				holder.fileDate.setVisibility(View.GONE);
			}
		}

		if (isMultiselect && !isFolder && !isReturn) {
			holder.cbFile.setVisibility(View.VISIBLE);
			holder.cbFile.setChecked(file.isChecked());
		} else {
			holder.cbFile.setVisibility(View.GONE);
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
