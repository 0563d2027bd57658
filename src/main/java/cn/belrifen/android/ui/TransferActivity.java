/*
 * Shows the transfer lists as two pages in a ViewPager, with a download tab for page 0 and an
 * upload tab for page 1. Tapping a tab moves the pager, and the page listener restyles the tabs,
 * so the highlight follows both taps and swipes. A true "flag" extra in the starting intent opens
 * the upload page.
 */
package cn.belrifen.android.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.adapter.TransferPagerAdapter;
import cn.belrifen.android.ui.base.BaseActivity;

/**
 * 传输列表管理类
 * 
 */
public class TransferActivity extends BaseActivity implements OnClickListener {

	/**
	 * 标题
	 */
	private TextView titleCaption;

	/**
	 * 返回
	 */
	private Button goBackBtn;

	/**
	 * viewpager
	 */
	private ViewPager viewPagerContent;
	/**
	 * 下载列表
	 */
	private TextView downloadList;

	/**
	 * 上传列表
	 */
	private TextView uploadList;
	/**
	 * 适配器
	 */
	private TransferPagerAdapter contentPagerAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_transfer_list);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViewById() {
		this.titleCaption = (TextView) this.findViewById(R.id.title_caption);
		this.downloadList = (TextView) this.findViewById(R.id.download_list);
		this.uploadList = (TextView) this.findViewById(R.id.upload_list);
		this.goBackBtn = (Button) this.findViewById(R.id.title_go_back);
		this.viewPagerContent = (ViewPager) this.findViewById(R.id.vp_content);
	}

	@Override
	protected void initListener() {
		this.goBackBtn.setOnClickListener(this);
	}

	@Override
	protected void initView() {
		// The page listener is attached only after the first setCurrentItem, so no onPageSelected
		// fires for the starting page. For the upload case setCurrentPage(1) is therefore called
		// directly, while page 0 keeps the tab look defined in the layout.
		boolean flag = this.getIntent().getBooleanExtra("flag", false);
		this.titleCaption
				.setText(this.getResources().getString(R.string.transger));
		this.contentPagerAdapter = new TransferPagerAdapter(
				super.getSupportFragmentManager());
		this.viewPagerContent.setAdapter(this.contentPagerAdapter);
		if (flag) {
			this.setCurrentPage(1);
			this.viewPagerContent.setCurrentItem(1);
		} else {
			this.viewPagerContent.setCurrentItem(0);
		}
		viewPagerContent.setOnPageChangeListener(new PageChangeListener());
		downloadList.setOnClickListener(new PageChangeOnClickListener(0));
		uploadList.setOnClickListener(new PageChangeOnClickListener(1));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_go_back:
			finish();
			break;
		}
	}

	/**
	 * 设置选中
	 * 
	 * @param index
	 *            页码
	 */
	private void setCurrentPage(int index) {
		// Highlights the tab for index with the current background and blue text and turns the
		// other tab gray. Any index other than 0 or 1 leaves both tabs unchanged.
		switch (index) {
		// 第一页
		case 0:
			downloadList.setBackgroundResource(R.drawable.title_menu_current);
			downloadList.setTextColor(getResources().getColor(R.color.blue));
			uploadList.setBackgroundResource(R.drawable.title_menu_bg);
			uploadList.setTextColor(getResources().getColor(R.color.gray));
			break;
			// 第二页
		case 1:
			downloadList.setBackgroundResource(R.drawable.title_menu_bg);
			downloadList.setTextColor(getResources().getColor(R.color.gray));
			uploadList.setBackgroundResource(R.drawable.title_menu_current);
			uploadList.setTextColor(getResources().getColor(R.color.blue));
			break;
		}
	}

	/**
	 * 页面跳转监听
	 * 
	 */
	public class PageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// After startup this is the only place the tabs are restyled. Tab taps reach it too,
			// because setCurrentItem to a different page fires this callback.
			setCurrentPage(position);
		}
	}

	/**
	 * 监听事件
	 */
	public class PageChangeOnClickListener implements OnClickListener {
		/**
		 * Page this tab selects: 0 for the download list and 1 for the upload list, as wired in
		 * initView.
		 */
		private int index = 0;

		public PageChangeOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			viewPagerContent.setCurrentItem(index);
		}
	}
}
