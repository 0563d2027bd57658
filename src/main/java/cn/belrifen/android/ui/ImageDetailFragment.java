/*
 * Shows one image from the URL passed to newInstance, loaded by the app's shared image loader. A
 * progress bar is visible while the image loads. A tap on the image broadcasts
 * action.imageTitleVisble.
 */
package cn.belrifen.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * 单张图片页面，由ImagePagerActivity翻页显示
 */
public class ImageDetailFragment extends Fragment {
	private static final String IMAGE_URL = "url";

	private ImageView imageView;
	private ProgressBar progressBar;

	/**
	 * The URL travels in the arguments bundle, not a field, so the framework can recreate the
	 * fragment with it.
	 */
	public static Fragment newInstance(String url) {
		ImageDetailFragment fragment = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putString(IMAGE_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_detail, container,
				false);
		imageView = (ImageView) view.findViewById(R.id.image);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// 点击图片显示或隐藏标题栏
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().sendBroadcast(new Intent("action.imageTitleVisble"));
			}
		});

		// Images are cached in memory and on disk, and EXIF orientation is applied; both a null or
		// empty URL and a failed load show img_error.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.img_error)
				.showImageOnFail(R.drawable.img_error)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.build();
		Belrifen.imageLoader.displayImage(getArguments().getString(IMAGE_URL),
				imageView, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// The bar is hidden on failure as well as on success, so it does not stay
						// over the error image.
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
					}
				});
		return view;
	}
}
