package cn.belrifen.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.engine.LoadThumbImageAsyncTask;
import cn.belrifen.android.model.MediaCamera;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地视频适配器: grid of the videos of one album, with their thumbnails, a tick for the
 * selected ones and a mark for the ones already backed up, grouped under a header per
 * modified date (the section the caller gives each video).
 */
@SuppressLint("UseSparseArrays")
public class ThumbnailVideoAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private Context context;
    /**
     * 视频集合
     */
    private ArrayList<MediaCamera> mediaCameraList;
    /**
     * 已经备份的视频id
     */
    private List<Integer> idList;
    /**
     * 选中的视频, keyed by position
     */
    private Map<Integer, MediaCamera> checkedArray;
    private LayoutInflater mInflater;

    public ThumbnailVideoAdapter(Context context, ArrayList<MediaCamera> mediaCameraList,
            List<Integer> idList) {
        this.context = context;
        this.mediaCameraList = mediaCameraList;
        this.idList = idList;
        this.checkedArray = new HashMap<Integer, MediaCamera>();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mediaCameraList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaCameraList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_media_image, parent, false);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.local_image);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            viewHolder.backedTag = (TextView) convertView.findViewById(R.id.backed_tag);
            viewHolder.checkLine = (TextView) convertView.findViewById(R.id.checked_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MediaCamera video = mediaCameraList.get(position);
        loadThumbnail(viewHolder.imageView, video);
        if (video.isChecked()) {
            viewHolder.checkBox.setChecked(true);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkLine.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setChecked(false);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.checkLine.setVisibility(View.GONE);
        }
        if (idList.contains(video.getId())) {
            viewHolder.backedTag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.backedTag.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * 分组头部视图: the modified date of the group
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView headerTextView;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_media_image_header, parent, false);
            headerTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(headerTextView);
        } else {
            headerTextView = (TextView) convertView.getTag();
        }
        headerTextView.setText(mediaCameraList.get(position).getDateModifiedFormat());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return mediaCameraList.get(position).getSection();
    }

    /**
     * Loads the video's thumbnail in the background. The view is tagged with the video's path,
     * so a thumbnail arriving after the view was reused for another video is dropped.
     */
    private void loadThumbnail(final ImageView imageView, final MediaCamera video) {
        imageView.setImageDrawable(null);
        imageView.setTag(video.getData());
        new LoadThumbImageAsyncTask(context, video.getId(),
                new LoadThumbImageAsyncTask.LoadImageAsyncTaskCallback() {

                    @Override
                    public void afterLoadImage(Bitmap bitmap) {
                        if (bitmap != null && video.getData().equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }).execute();
    }

    /**
     * Ticks or unticks one video.
     */
    public void checked(int position) {
        doCheck(position);
        notifyDataSetChanged();
    }

    /**
     * Flips the tick of the first size videos.
     */
    public void invertChecked(int size) {
        for (int i = 0; i < size; i++) {
            doCheck(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Ticks the first size videos.
     */
    public void allChecked(int size) {
        checkedArray.clear();
        for (int i = 0; i < size; i++) {
            MediaCamera item = (MediaCamera) getItem(i);
            item.setChecked(true);
            checkedArray.put(i, item);
        }
        notifyDataSetChanged();
    }

    private void doCheck(int position) {
        MediaCamera item = (MediaCamera) getItem(position);
        if (item.isChecked()) {
            item.setChecked(false);
            checkedArray.remove(position);
        } else {
            item.setChecked(true);
            checkedArray.put(position, item);
        }
    }

    /**
     * @return the ticked videos by position; the live map
     */
    public Map<Integer, MediaCamera> getCheckedList() {
        return checkedArray;
    }

    private class ViewHolder {
        public ImageView imageView; // 缩略图
        public CheckBox checkBox; // 选中按钮
        public TextView backedTag; // 已备份标识
        public TextView checkLine; // 选中提示线
    }
}
