package cn.belrifen.android;

import android.app.Application;
import android.content.Context;

import cn.belrifen.android.datasets.UploadFileBlockTable;
import cn.belrifen.android.model.UploadingFile;
import cn.belrifen.android.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the application context, the shared image loader and the upload queue.
 */
public class Belrifen extends Application {

	/**
	 * Application context, set in onCreate.
	 */
	private static Context context;

	/**
	 * Image loader shared by the list adapters.
	 */
	public static ImageLoader imageLoader;

	/**
	 * Upload queue shared by the upload screens and the transfer list; built on first use.
	 */
	private List<UploadingFile> uploadList;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so that getContext() returns this from here on; before onCreate it returns
		// null.
		context = this;
		imageLoader = ImageLoader.getInstance();
		// The shared loader must be initialised once before any displayImage call, and the
		// adapters reach it through this static field.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// A logged-in user gets the per-user database before any component touches it.
		Utils.hasLogin();
	}

	/**
	 * Gets the application context.
	 * 
	 * @return Context, valid from onCreate on
	 */
	public static Context getContext() {
		return context;
	}

	/**
	 * Gets the upload list. The first call fills it with the uploads left in the block table
	 * (status WAIT); later calls return the same list.
	 * 
	 * @return the upload queue
	 */
	public synchronized List<UploadingFile> getUploadList() {
		// Synchronized, so concurrent first calls build one list and read the block table only
		// once; every caller then shares and mutates this same list.
		if (uploadList == null) {
			uploadList = new ArrayList<UploadingFile>();
			uploadList.addAll(UploadFileBlockTable.getUploadingFiles());
		}
		return uploadList;
	}
}
