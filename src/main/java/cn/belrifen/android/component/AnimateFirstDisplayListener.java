package cn.belrifen.android.component;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Image loading listener that fades an image in the first time its uri is shown; later
 * displays of the same uri (e.g. from the memory cache when a row is reused) appear at once.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	/**
	 * Uris already shown, shared by all listeners of the process.
	 */
	private static final List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null) {
			// The cast assumes the loader displays into an ImageView.
			ImageView imageView = (ImageView) view;
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				// A 500 ms fade.
				FadeInBitmapDisplayer.animate(imageView, 500);
				// The list only grows, so each uri fades once per process.
				displayedImages.add(imageUri);
			}
		}
	}
}
