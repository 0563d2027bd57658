/*
 * Lists one bucket's videos in a selectable grid and queues the checked ones for upload to a
 * remote folder. initView takes the list and bucket name from the launching Intent, numbers
 * sections by formatted modification date and builds ThumbnailVideoAdapter with the FileBackup IDs
 * for the bucket. onItemClick and onClick keep the checked count on the upload button, the header
 * icon and isCheck consistent with the adapter's getCheckedList. Uploading goes through
 * UploadingProducer and then hands over to TransferActivity.
 */
package cn.belrifen.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.adapter.ThumbnailVideoAdapter;
import cn.belrifen.android.datasets.FileBackup;
import cn.belrifen.android.engine.UploadingProducer;
import cn.belrifen.android.model.MediaCamera;
import cn.belrifen.android.model.UploadingFile;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class MediaVideoActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener{
	private Button goBackBtn;
	private RelativeLayout uploadPath;
	private GridView videoImGridView;
	private TextView uploadPathResult;
	private RelativeLayout rSelectLayout;
	/**
	 * A placeholder until initControl copies BelrifenConst.NOW_PATH; the folder picker may
	 * overwrite it afterwards.
	 */
	private String remotePath = File.separator;
	private ImageView checkAll;
	private ArrayList<MediaCamera> mediaCameraList;
	private Button uploadBtn;
	private String bucketDisplayName;
	private ThumbnailVideoAdapter vidoGridAdapter;
	/**
	 * Keyed by formatted modification date; it lives only as long as this instance.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
    /**
     * A static counter shared by every instance of this activity in the process, so section
     * numbers keep rising across openings while sectionMap starts empty each time.
     */
    private static int section = 1;
    private RelativeLayout btnView;
    /**
     * Mirrors whether every video is checked; the check-all click reads it to choose between
     * clearing and selecting all.
     */
    private boolean isCheck = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view must be set before the base onCreate, which looks up the
		// views through findViewById().
		setContentView(R.layout.activity_media_video);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void findViewById() {
		this.goBackBtn = (Button) this.findViewById(R.id.title_go_back);
		this.uploadPathResult = (TextView) this.findViewById(R.id.uploadpath_result);
		this.rSelectLayout = (RelativeLayout) this.findViewById(R.id.reverse_selection_layout);
		this.checkAll = (ImageView) this.findViewById(R.id.check_all);
		this.videoImGridView = (GridView) this.findViewById(R.id.asset_grid);
		this.btnView = (RelativeLayout) this.findViewById(R.id.btn_view);
		// Looked up within btn_view, which initControl makes visible.
		this.uploadPath = (RelativeLayout) btnView.findViewById(R.id.upload_path);
		this.uploadBtn = (Button) btnView.findViewById(R.id.bt_upload);
	}

	@Override
	protected void initListener() {
		this.rSelectLayout.setOnClickListener(this);
		this.checkAll.setOnClickListener(this);
		this.goBackBtn.setOnClickListener(this);
		this.uploadPath.setOnClickListener(this);
		this.uploadBtn.setOnClickListener(this);
		this.videoImGridView.setOnItemClickListener(this);

	}
	
	@Override
	protected void initView() {
		Intent intent = getIntent();
		mediaCameraList = intent.getParcelableArrayListExtra("data");
		this.bucketDisplayName = intent.getStringExtra("bucketDisplayName");
		// Here initControl runs before the FileBackup lookup; it only touches views and
		// remotePath, so the order does not change the IDs.
		this.initControl();
		List<Integer> idList = FileBackup.getIdList2BucketDisplayName(bucketDisplayName);
		ListIterator<MediaCamera> iterator = mediaCameraList.listIterator();
		// Example: with the counter at 1, dates X, Y, X give sections 1, 2, 1 and leave the
		// counter at 3.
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
		vidoGridAdapter = new ThumbnailVideoAdapter(this, mediaCameraList,idList);
		videoImGridView.setAdapter(vidoGridAdapter);
		
	}

	private void initControl() {
		this.btnView.setVisibility(View.VISIBLE);
		this.remotePath = BelrifenConst.NOW_PATH;
		// An empty path or root shows the bare label; any other path is appended to it.
		if (!"".equals(this.remotePath) && !"/".equals(this.remotePath)) {
			this.uploadPathResult.setText(getString(R.string.upload_belrifen) + this.remotePath);
		} else {
			this.uploadPathResult.setText(R.string.upload_belrifen);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned Intent is taken as the result, whatever the request or result code.
		if (data != null) {
			this.remotePath = data.getStringExtra("PATHRESULT");
			if (!"".equals(this.remotePath) && !"/".equals(this.remotePath)) {
				// Unlike initControl, a chosen folder is shown as the path alone, without the
				// upload_belrifen label.
				this.uploadPathResult.setText(this.remotePath);
			} else {
				this.uploadPathResult.setText(getString(R.string.belrifen));
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped item is toggled first, then the checked count is compared with getCount to
		// set the icon and the flag.
		vidoGridAdapter.checked(position);
		if(vidoGridAdapter.getCheckedList().size() == vidoGridAdapter.getCount()){
			checkAll.setBackgroundResource(R.drawable.header_select_select);
			isCheck = true;
		}else{
			checkAll.setBackgroundResource(R.drawable.header_select_nomal);
			isCheck = false;
		}
		String number = String.format(getString(R.string.upload_multi),
				vidoGridAdapter.getCheckedList().size());
		uploadBtn.setText(number);
	
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_go_back:
			finish();
			break;
		case R.id.reverse_selection_layout:
			// The icon follows a fresh count rather than isCheck, so it matches the selection
			// whatever was checked before.
			vidoGridAdapter.invertChecked(vidoGridAdapter.getCount());
			String number = String.format(getString(R.string.upload_multi), vidoGridAdapter.getCheckedList().size());
			uploadBtn.setText(number);
			if(vidoGridAdapter.getCheckedList().size() == vidoGridAdapter.getCount()){
				checkAll.setBackgroundResource(R.drawable.header_select_select);
				isCheck = true;
			}else{
				checkAll.setBackgroundResource(R.drawable.header_select_nomal);
				isCheck = false;
			}
			break;
		case R.id.check_all:
			// isCheck true means all are checked, so inverting clears them; otherwise allChecked
			// selects every item.
			if(isCheck){
				vidoGridAdapter.invertChecked(vidoGridAdapter.getCount());
				String text = String.format(getString(R.string.upload_multi),
						vidoGridAdapter.getCheckedList().size());
				uploadBtn.setText(text);
				checkAll.setBackgroundResource(R.drawable.header_select_nomal);
				isCheck = false;
			}else{
				vidoGridAdapter.allChecked(vidoGridAdapter.getCount());
				String text = String.format(getString(R.string.upload_multi),
						vidoGridAdapter.getCheckedList().size());
				uploadBtn.setText(text);
				checkAll.setBackgroundResource(R.drawable.header_select_select);
				isCheck = true;
			}
			break;
		case R.id.upload_path:
			Intent selectRemotePathIntent = new Intent(
					"cn.belrifen.android.ui.SelectRemoteFolderActivity");
			startActivityForResult(selectRemotePathIntent, 0);
			break;
		case R.id.bt_upload:
			// return and break end the handler the same way here, because nothing follows the
			// switch.
			if (!Utils.isNetworkAvailable(this)) {
				Utils.showToast(R.string.http_disConnect);
				return;
			}
			if(vidoGridAdapter.getCheckedList() == null 
					|| vidoGridAdapter.getCheckedList().size() == 0){
				Utils.showToast(R.string.select_file);
				break;
			}
			// Queues the checked videos with the current remotePath and bucket name, then opens
			// TransferActivity with flag true and finishes this screen.
			List<UploadingFile> files = ((Belrifen) this.getApplication()).getUploadList();
			UploadingProducer.getInstance().addMedia2UploadQueue(remotePath,this.bucketDisplayName,files,vidoGridAdapter.getCheckedList());
			Intent intent = new Intent(this,TransferActivity.class);
			intent.putExtra("flag", true);
			this.startActivity(intent);
			this.finish();
			break;
		default:
			break;
		}

	}
}
