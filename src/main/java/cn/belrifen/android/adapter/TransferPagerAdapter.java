/*
 * Supplies the two transfer pages, creating a new fragment whenever the pager asks.
 */
package cn.belrifen.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.belrifen.android.ui.DownloadFragment;
import cn.belrifen.android.ui.UploadFragment;

/**
 * Transfer list pages: page 0 is the download queue, page 1 the upload queue.
 */
public class TransferPagerAdapter extends FragmentPagerAdapter {

	public TransferPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new DownloadFragment();
		}
		// Any position other than 0 gets the upload page; getCount limits positions to 0 and 1.
		return new UploadFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
