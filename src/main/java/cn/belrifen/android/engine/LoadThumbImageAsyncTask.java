package cn.belrifen.android.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

/**
 * Video thumbnail: reads the micro thumbnail of a video of the media store off the UI thread.
 * The callback gets the bitmap, or null, on the UI thread.
 */
public class LoadThumbImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
	private Context context;
	private int mediaId;
	private LoadImageAsyncTaskCallback callback;

	/**
	 * @param mediaId
	 *            the video's _id in the media store
	 */
	public LoadThumbImageAsyncTask(Context context, int mediaId,
			LoadImageAsyncTaskCallback callback) {
		this.context = context;
		this.mediaId = mediaId;
		this.callback = callback;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and has no alpha, half the memory of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The result is null when the store has no thumbnail for this id.
		return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
				mediaId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Called even when the result is null.
		callback.afterLoadImage(result);
	}

	/**
	 * Told on the UI thread when the load is done.
	 */
	public interface LoadImageAsyncTaskCallback {
		void afterLoadImage(Bitmap bitmap);
	}
}
