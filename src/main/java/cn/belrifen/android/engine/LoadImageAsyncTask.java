package cn.belrifen.android.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

/**
 * Local image thumbnail: decodes the image at the given local path, scaled down to about icon
 * size, off the UI thread.
 */
public class LoadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Thumbnails are decoded at no less than this size (dp) on their shorter side.
	 */
	private static final int THUMB_SIZE_DP = 64;

	private Context context;
	private LoadImageAsyncTaskCallback callback;

	public LoadImageAsyncTask(Context context, LoadImageAsyncTaskCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground starts.
		callback.beforeLoadImage();
	}

	/**
	 * @param params
	 *            params[0] is the absolute path of the image
	 * @return the thumbnail, or null if the file cannot be decoded
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		String path = params[0];
		// For example, density 2 gives 128 px.
		int size = (int) (THUMB_SIZE_DP * context.getResources().getDisplayMetrics().density);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the size, without loading pixels. For a file that can't be read the loop
		// below does not run, and the second decode returns null.
		BitmapFactory.decodeFile(path, options);
		// largest power of two that keeps both sides at least size
		int sampleSize = 1;
		// For example, 4000×3000 with size 128 gives sampleSize 16 (250×187), because 32 would
		// give a height of 93.
		while (options.outWidth / (sampleSize * 2) >= size
				&& options.outHeight / (sampleSize * 2) >= size) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		callback.afterLoadImage(result);
	}

	/**
	 * Told on the UI thread before and after the load.
	 */
	public interface LoadImageAsyncTaskCallback {
		void beforeLoadImage();

		void afterLoadImage(Bitmap bitmap);
	}
}
