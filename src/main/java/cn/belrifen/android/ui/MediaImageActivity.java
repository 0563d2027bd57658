/*
 * Shows one media bucket's images in a selectable grid and queues the checked ones for upload to a
 * chosen remote folder. initView reads the image list and bucket name from the launching Intent.
 * It gives each image a section number that groups equal formatted modification dates, then hands
 * the list to the thumbnail adapter with the IDs FileBackup returns for that bucket. The click
 * handlers keep the header check icon, the isCheck flag and the upload button's count in step with
 * the adapter's checked list. remotePath starts from BelrifenConst.NOW_PATH and can be replaced by
 * the folder picker's result before upload.
 */
package cn.belrifen.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.adapter.ThumbnailImageAdapter;
import cn.belrifen.android.datasets.FileBackup;
import cn.belrifen.android.engine.UploadingProducer;
import cn.belrifen.android.model.MediaCamera;
import cn.belrifen.android.model.UploadingFile;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class MediaImageActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
	private RelativeLayout btnViewLayout;
	private Button uploadBtn;
	private Button goBackBtn;
	private TextView uploadPathResult;
	private RelativeLayout uploadPathLayout;
	private GridView imgGridView;
	private RelativeLayout rSelectLayout;
	private ImageView checkAllImgView;
	/**
	 * Only a default: initControl overwrites it from BelrifenConst.NOW_PATH, a folder picker
	 * result may replace it again, and the upload queue gets whatever it holds when upload is
	 * pressed.
	 */
	private String remotePath = File.separator;
	private ThumbnailImageAdapter imgGridAdapter;
	private List<MediaCamera> mediaCameraList = null;
	private String bucketDisplayName;
	/**
	 * Maps a formatted modification date to its section number for this instance only.
	 */
	private Map<String,Integer> sectionMap = new HashMap<String,Integer>();
	/**
	 * Static, so the counter is not reset between instances of this activity in one process, and a
	 * second opening of the screen continues numbering where the first stopped.
	 */
	private static int section = 1;
	/**
	 * True while every grid item is checked; the check-all click uses it to choose between
	 * clearing and selecting everything.
	 */
	private boolean isCheck = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate, which looks up the views and
		// wires listeners through the overridden hooks below.
		setContentView(R.layout.activity_media_image);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void findViewById() {
		imgGridView = (GridView) this.findViewById(R.id.asset_grid);
		goBackBtn = (Button) this.findViewById(R.id.title_go_back);
		uploadPathResult = (TextView) this.findViewById(R.id.uploadpath_result);
		rSelectLayout = (RelativeLayout) this.findViewById(R.id.reverse_selection_layout);
		checkAllImgView = (ImageView) this.findViewById(R.id.check_all);
		btnViewLayout = (RelativeLayout)findViewById(R.id.btn_view);
		// The path row and the upload button are looked up inside btn_view rather than in the
		// whole window.
		uploadPathLayout = (RelativeLayout)btnViewLayout.findViewById(R.id.upload_path);
		uploadBtn = (Button)btnViewLayout.findViewById(R.id.bt_upload);
	}
	
	@Override
	protected void initListener() {
		rSelectLayout.setOnClickListener(this);
		checkAllImgView.setOnClickListener(this);
		goBackBtn.setOnClickListener(this);
		uploadPathLayout.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		imgGridView.setOnItemClickListener(this);
	}
	
	@Override
	protected void initView() {
		Intent intent = getIntent();
		this.mediaCameraList = intent.getParcelableArrayListExtra("data");
		this.bucketDisplayName = intent.getStringExtra("bucketDisplayName");
		List<Integer> idList = FileBackup.getIdList2BucketDisplayName(bucketDisplayName);
		// initControl touches btnViewLayout and uploadPathResult, so the view fields must already
		// be set when initView runs.
		this.initControl();
		ListIterator<MediaCamera> iterator = mediaCameraList.listIterator();
		// Items that share a formatted date share one section; e.g. with the counter at 1 and
		// dates A, A, B the items get 1, 1, 2 and the counter ends at 3.
		while(iterator.hasNext()){
			MediaCamera mediaCamera = iterator.next();
			String timestamp = mediaCamera.getDateModifiedFormat();
			if(!sectionMap.containsKey(timestamp)){
				mediaCamera.setSection(section);
				sectionMap.put(timestamp, section);
				section ++;
			}else{
				mediaCamera.setSection(sectionMap.get(timestamp));
			}
		}
		imgGridAdapter = new ThumbnailImageAdapter(this, mediaCameraList,
				idList,imgGridView);
		imgGridView.setAdapter(imgGridAdapter);

	}
	
	private void initControl() {
		this.btnViewLayout.setVisibility(View.VISIBLE);
		this.remotePath = BelrifenConst.NOW_PATH;
		// An empty path or "/" shows only the label; any other path is appended, e.g. "/photos"
		// shows the upload_belrifen text followed by "/photos".
		if (!"".equals(this.remotePath) && !"/".equals(this.remotePath)) {
			this.uploadPathResult.setText(getString(R.string.upload_belrifen) + this.remotePath);
		} else {
			this.uploadPathResult.setText(R.string.upload_belrifen);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked, so any returned Intent replaces remotePath,
		// while a null Intent keeps the current path.
		if (data != null) {
			this.remotePath = data.getStringExtra("PATHRESULT");
			if (!"".equals(this.remotePath) && !"/".equals(this.remotePath)) {
				this.uploadPathResult.setText(getString(R.string.upload_belrifen) + this.remotePath);
			} else {
				// For the root, this shows the belrifen string, not the upload_belrifen label that
				// initControl uses.
				this.uploadPathResult.setText(getString(R.string.belrifen));
			}
		}

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_go_back:
			finish();
			break;
		case R.id.reverse_selection_layout:
			// The count comes from the adapter's checked list after the change, and the icon
			// switches to selected only when every item ends up checked.
			imgGridAdapter.invertChecked(imgGridAdapter.getCount());
			String number = String.format(getString(R.string.upload_multi), imgGridAdapter.getCheckList().size());
			uploadBtn.setText(number);
			if(imgGridAdapter.getCheckList().size() == imgGridAdapter.getCount()){
				checkAllImgView.setBackgroundResource(R.drawable.header_select_select);
				isCheck = true;
			}else{
				checkAllImgView.setBackgroundResource(R.drawable.header_select_nomal);
				isCheck = false;
			}
			break;
		case R.id.check_all:
			// When everything is checked, invertChecked is used to clear the selection; otherwise
			// allChecked selects every item, and the icon and flag are set directly instead of
			// recounted.
			if(isCheck){
				imgGridAdapter.invertChecked(imgGridAdapter.getCount());
				String text = String.format(getString(R.string.upload_multi),
						imgGridAdapter.getCheckList().size());
				uploadBtn.setText(text);
				checkAllImgView.setBackgroundResource(R.drawable.header_select_nomal);
				isCheck = false;
				
			}else{
				imgGridAdapter.allChecked(imgGridAdapter.getCount());
				String text = String.format(getString(R.string.upload_multi),
						imgGridAdapter.getCheckList().size());
				uploadBtn.setText(text);
				checkAllImgView.setBackgroundResource(R.drawable.header_select_select);
				isCheck = true;
			}
			
			break;
		case R.id.upload_path:
			Intent selectRemotePathIntent = new Intent(
					"cn.belrifen.android.ui.SelectRemoteFolderActivity");
			// The chosen folder comes back through onActivityResult under the "PATHRESULT" extra.
			startActivityForResult(selectRemotePathIntent, 0);
			break;
		case R.id.bt_upload:
			// The network is checked first, then for an empty selection; either failure shows a
			// toast and leaves the screen open.
			if (!Utils.isNetworkAvailable(this)) {
				Utils.showToast(R.string.http_disConnect);
				break;
			}
			if(imgGridAdapter.getCheckList() == null 
					|| imgGridAdapter.getCheckList().size() == 0){
				Utils.showToast(R.string.select_file);
				break;
			}
			// The checked items are queued against the application-wide upload list with the
			// current remotePath and bucket name, then TransferActivity opens with flag true and
			// this screen closes.
			List<UploadingFile> files = ((Belrifen) this.getApplication()).getUploadList();
			UploadingProducer.getInstance().addMedia2UploadQueue(remotePath,this.bucketDisplayName,
					files,imgGridAdapter.getCheckList());
			Intent intent = new Intent(this,TransferActivity.class);
			intent.putExtra("flag", true);
			startActivity(intent);
			this.finish();
			break;
		default:
			break;
		}

	}

	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// After the tapped position is toggled, the same all-checked test as the header actions
		// updates the icon and isCheck, then the button shows the new count.
		imgGridAdapter.checked(position);
		if(imgGridAdapter.getCheckList().size() == imgGridAdapter.getCount()){
			checkAllImgView.setBackgroundResource(R.drawable.header_select_select);
			isCheck = true;
		}else{
			checkAllImgView.setBackgroundResource(R.drawable.header_select_nomal);
			isCheck = false;
		}
			String number = String.format(getString(R.string.upload_multi),
					imgGridAdapter.getCheckList().size());
			uploadBtn.setText(number);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {	
	}
}
