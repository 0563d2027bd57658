package cn.belrifen.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.belrifen.android.engine.LoadThumbImageAsyncTask;
import cn.belrifen.android.model.MediaCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local videos: the grid of ThumbnailImageAdapter (ticks, backed-up marks, a header per
 * modified date) showing the videos of one album, with their video thumbnails.
 */
public class ThumbnailVideoAdapter extends ThumbnailImageAdapter {
    private Context context;

    public ThumbnailVideoAdapter(Context context, ArrayList<MediaCamera> mediaCameraList,
            List<Integer> idList) {
        super(context, mediaCameraList, idList, null);
        this.context = context;
    }

    /**
     * Loads the video's thumbnail in the background. The view is tagged with the video's path,
     * so a thumbnail arriving after the view was reused for another video is dropped.
     */
    @Override
    protected Drawable loadThumbnail(final ImageView imageView, long id, final String path) {
        // Cleared first so a reused cell does not show the previous video's thumbnail while this
        // one loads.
        imageView.setImageDrawable(null);
        imageView.setTag(path);
        new LoadThumbImageAsyncTask(context, (int) id,
                new LoadThumbImageAsyncTask.LoadImageAsyncTaskCallback() {

                    @Override
                    public void afterLoadImage(Bitmap bitmap) {
                        // A null bitmap leaves the view empty.
                        if (bitmap != null && path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }).execute();
        // The thumbnail reaches the view only through the callback, so nothing is returned.
        return null;
    }

    /**
     * @return the ticked videos by position; the live map
     */
    public Map<Integer, MediaCamera> getCheckedList() {
        return getCheckList();
    }
}
