/*
 * Lists the device's image albums from MediaStore and lets the user either open one or, when
 * started with the "autobackup" extra set, check albums for automatic backup. findViewById must
 * run before initListener and initView, because both use the views it stores. initView calls
 * getThumbnailsMediaInfo, which reads every image row through getAlbumsInfo, groups the rows by
 * bucket name and fills folders; the adapter is then built over that same list. In autobackup mode
 * a tap toggles a check in the adapter, and the select button writes each checked album to
 * BackupFilePathsTable and starts BackupAlbumListenerService; otherwise a tap opens
 * MediaImageActivity for the album.
 */
package cn.belrifen.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.adapter.LocalImageFolderAdapter;
import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.model.MediaCamera;
import cn.belrifen.android.model.ThumbnailFolder;
import cn.belrifen.android.service.BackupAlbumListenerService;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 相册文件夹
 */
public class FolderImageActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView list;
	/**
	 * Albums shown in the list, in the same order as the adapter's rows; only
	 * getThumbnailsMediaInfo adds to it.
	 */
	private LinkedList<ThumbnailFolder> folders;

	private Button selectAlbumBtn;
	private Button goBackBtn;
	private TextView captionTv;// title的text
	private RelativeLayout relative;
	private RelativeLayout selectAlbumLayout;
	private boolean autobackup;// 为true是代表是从自动备份过来的
	/**
	 * Created in initView only when folders is not empty; onClick and onItemClick read the checked
	 * albums from it.
	 */
	private LocalImageFolderAdapter localImageFolderAdapter;
	/**
	 * Preferences file "service", opened in onCreate and used by onClick to commit the
	 * AUTOBACKUP_PHOTO flag.
	 */
	private SharedPreferences sp;
	/**
	 * Folder segment placed between BelrifenConst.AUTOBACKUP_ROOT and the album name in the remote
	 * backup path. The slashes at both ends supply the separators.
	 */
	private final static String IMAGE_NAME = "/\u76f8\u518c/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_media_folder_browser);
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("service",
				Context.MODE_PRIVATE);// sp对象
	}

	@Override
	protected void findViewById() {
		captionTv = (TextView) findViewById(R.id.title_caption);
		goBackBtn = (Button) findViewById(R.id.title_go_back);
		list = (ListView) findViewById(R.id.view_album);
		relative = (RelativeLayout) findViewById(R.id.relative);
		selectAlbumLayout = (RelativeLayout) findViewById(R.id.select_album_layout);
		selectAlbumBtn = (Button) findViewById(R.id.select_album_btn);

	}

	@Override
	protected void initListener() {
		list.setOnItemClickListener(this);
		goBackBtn.setOnClickListener(this);
		selectAlbumBtn.setOnClickListener(this);
	}

	@Override
	protected void initView() {
		// A missing extra reads as false, which selects the open-album mode.
		this.autobackup = getIntent().getBooleanExtra("autobackup", false);
		this.folders = new LinkedList<ThumbnailFolder>();
		captionTv.setText(R.string.upload_select_album);
		String imagepath = Environment.getExternalStorageDirectory() + "/";
		// Fills folders. A null cursor or a query error leaves it empty, and the empty view is
		// shown below instead of the list.
		getThumbnailsMediaInfo(imagepath);
		if (folders.size() == 0) {
			list.setVisibility(View.GONE);
			relative.setVisibility(View.VISIBLE);
		} else {
			// Album names already stored for backup under the value 0, the same value onClick
			// passes to BackupFilePathsTable.insert. The adapter receives this list, and its size
			// sets the starting button state.
			List<String> imgAutobackupList = BackupFilePathsTable
					.selectDisplayNames(0);
			this.localImageFolderAdapter = new LocalImageFolderAdapter(this,
					folders, autobackup, imgAutobackupList);
			list.setAdapter(this.localImageFolderAdapter);
			if (autobackup) {
				selectAlbumLayout.setVisibility(View.VISIBLE);
				// 自动备份已备份列表为空，按钮不让点击(灰色背景)
				if (imgAutobackupList.size() == 0) {
					selectAlbumBtn.setText(R.string.selected_album1);
					selectAlbumBtn.setBackgroundColor(Color.GRAY);
					selectAlbumBtn.setEnabled(false);
				} else {
					// The count fills the selected_album format, so three stored albums put 3 into
					// that text.
					String text = String.format(
							getString(R.string.selected_album),
							imgAutobackupList.size());
					selectAlbumBtn.setText(text);
				}
			}
		}
	}

	/**
	 * 获取本地图片相册
	 */
	private void getThumbnailsMediaInfo(String thumbnailsPath) {
		Cursor cursor = null;
		// 首先检索SDcard上所有的album
		Uri image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		try {
			// Rows come back sorted by _id descending, so inside each album the row with the
			// highest id comes first and is the one items.get(0) reads below.
			cursor = getContentResolver().query(image, null, null, null,
					MediaStore.Video.Thumbnails._ID + " desc");
			if (cursor == null) {
				Log.i(FolderImageActivity.class.getName(), "no cursor");
				return;
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			Log.i(FolderImageActivity.class.getName(), "no no_sdcard");
			return;
		}
		// getAlbumsInfo copies every row into the map, so the cursor can be closed as soon as it
		// returns.
		HashMap<String, ArrayList<MediaCamera>> albumsinfo = getAlbumsInfo(cursor);
		cursor.close();
		// Albums come out in HashMap iteration order, which is not defined; only the camera check
		// below pins an album to the head of the list.
		for (String key : albumsinfo.keySet()) {
			ArrayList<MediaCamera> items = albumsinfo.get(key);
			/** 如果图片数大于0张，加入列表 */
			if (items != null && items.size() > 0) {
				ThumbnailFolder folder = new ThumbnailFolder();
				folder.setDisplayName(key);
				folder.setPicturecount(items.size());
				String path = items.get(0).getData();// 相册的第一张图片路径
				// The album path is the parent directory of its first file; for example,
				// /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera.
				path = path.substring(0, path.lastIndexOf("/"));
				folder.setPath(path);
				folder.setCamera(items);
				String camera = Environment.getExternalStorageDirectory()
						+ File.separator + "dcim/camera";
				// The lowercased album path is tested as a prefix of the storage root plus
				// dcim/camera. With the root at /sdcard, the album /sdcard/DCIM/Camera lowercases
				// to /sdcard/dcim/camera and matches, and so would /sdcard/DCIM.
				if (camera.startsWith(path.toLowerCase(Locale.US))) {
					folders.add(0, folder);
				} else {
					folders.add(folder);
				}
			}
		}
	}

	/**
	 * 获取本地图片信息，按所在相册名分组
	 */
	private HashMap<String, ArrayList<MediaCamera>> getAlbumsInfo(Cursor cursor) {
		// Maps each bucket display name to its files in cursor order; an empty cursor gives an
		// empty map. Rows with an empty path or a size of 0 are dropped, so an album whose rows
		// are all dropped gets no key.
		HashMap<String, ArrayList<MediaCamera>> albumsinfo = new HashMap<String, ArrayList<MediaCamera>>();
		/** 从cursor中取出图片ImageId,ImagePath */
		if (cursor.moveToFirst()) {
			do {
				/** 需要显示的图片的ID */
				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Images.Media._ID));
				/** 需要显示的图片的路径(绝对路径) */
				String data = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				/** 所在相册名 */
				String displayName = cursor
						.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				/** 文件大小 */
				long size = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Images.Media.SIZE));
				/** 修改时间 */
				long modifiedMillis = cursor
						.getLong(cursor
								.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000;
				// modifiedMillis is DATE_MODIFIED in seconds times 1000, so a stored 60 becomes
				// 60000, the millisecond value the Utils formatters receive before daysBetween
				// builds the text kept on each MediaCamera.
				String modifiedDay = Utils.formatTimeYMD(modifiedMillis);
				String modifiedMonth = Utils.formatTimeYM(modifiedMillis);
				String modified = Utils.daysBetween(modifiedDay, modifiedMonth);

				/** 跳过路径为空或大小为0的文件 */
				if (!TextUtils.isEmpty(data) && size != 0) {
					/** 如果包含所在相册名，加入封装类中，存放进hashmap中 */
					if (albumsinfo.containsKey(displayName)) {
						// Removing the list and putting it back leaves the map unchanged except
						// for the appended item, so each album keeps a single list.
						ArrayList<MediaCamera> datalist = albumsinfo
								.remove(displayName);
						MediaCamera mediaCamera = new MediaCamera(id,
								displayName, data, modified);
						datalist.add(mediaCamera);
						albumsinfo.put(displayName, datalist);
					} else {/** 创建新的封装类，并实例化，存入hashmap中 */
						ArrayList<MediaCamera> datalist = new ArrayList<MediaCamera>();
						MediaCamera mediaCamera = new MediaCamera(id,
								displayName, data, modified);
						datalist.add(mediaCamera);
						albumsinfo.put(displayName, datalist);
					}
				}
			} while (cursor.moveToNext());
		}
		return albumsinfo;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_go_back: // 返回按钮
			this.finish();
			break;
		case R.id.select_album_btn:// 选择相册
			// With nothing checked the click does nothing. Otherwise each checked album becomes
			// one BackupFilePathsTable row, the listener service starts, the flag is committed and
			// the activity closes.
			List<ThumbnailFolder> albumBackupFolders = localImageFolderAdapter
			.getCheckList();
			if (albumBackupFolders.size()!=0) {
				for (ThumbnailFolder albumBackupFolder : albumBackupFolders) {
					String path = albumBackupFolder.getPath();
					// The remote path is AUTOBACKUP_ROOT, then IMAGE_NAME, then the display name,
					// so two albums with the same display name get the same remote folder.
					String remotePath = BelrifenConst.AUTOBACKUP_ROOT
							+ IMAGE_NAME + albumBackupFolder.getDisplayName();// 备份到远端的路径，以相册名命名
					BackupFilePathsTable.insert(path, remotePath,
							albumBackupFolder.getDisplayName(), 0);
				}
				startService(new Intent(this,
						BackupAlbumListenerService.class));
				// commit writes the flag synchronously, before finish closes the screen.
				sp.edit().putBoolean("AUTOBACKUP_PHOTO", true).commit();
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (autobackup) {
			// The adapter holds the checked set, and the button is rebuilt from its size after
			// every toggle: at zero it is grey and disabled, and with two albums checked it shows
			// the selected_album text with 2.
			this.localImageFolderAdapter.checked(position);
			int listSize = this.localImageFolderAdapter.getCheckList().size();
			if (listSize != 0) {
				selectAlbumBtn.setEnabled(true);
				selectAlbumBtn.setBackgroundResource(R.drawable.down_btn_selector);
				String text = String.format(getString(R.string.selected_album),
						listSize);
				selectAlbumBtn.setText(text);
			} else {
				selectAlbumBtn.setBackgroundColor(Color.GRAY);
				selectAlbumBtn.setEnabled(false);
				selectAlbumBtn.setText(R.string.selected_album1);
			}
		} else {
			// The position indexes folders directly because the adapter was built from this same
			// list.
			ThumbnailFolder folder = folders.get(position);
			ArrayList<MediaCamera> list = folder.getCamera();
			Intent intent = new Intent(FolderImageActivity.this,
					MediaImageActivity.class);
			intent.putExtra("bucketDisplayName", folder.getDisplayName());
			// MediaImageActivity receives the album's files as the parcelable "data" list, so it
			// needs no new query.
			intent.putParcelableArrayListExtra("data", list);
			startActivity(intent);
		}
	}
}
