/*
 * Backs a grid with sticky section headers over a list of MediaCamera images. Each cell shows a
 * MediaStore micro thumbnail, a check box and check line when the item's checked flag is set, and
 * a backed-up tag when the item's id appears in idList. Headers group items by getSection and are
 * labelled with the formatted modified date of an item in the group. Selection is kept both in
 * each item's checked flag and in checkedArray, which is keyed by list position. checked,
 * invertChecked and allChecked change both and then refresh the grid so getView redraws the cells.
 */
package cn.belrifen.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.model.MediaCamera;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地图库适配器
 */
@SuppressLint("UseSparseArrays")
public class ThumbnailImageAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 图片集合
     */
    private List<MediaCamera> mediaCameraList;
    /**
     * 已经备份文件列表
     */
    private List<Integer> idList;
    /**
     * GridView
     */
    private GridView gridView;
    /**
     * 图片缓存
     */
    private HashMap<String, SoftReference<Drawable>> imageCache;
    /**
     * 选中的文件列表
     */
    private Map<Integer, MediaCamera> checkedArray;
    /**
     * 布局器
     */
    private LayoutInflater mInflater;

    /**
     * All three lists are kept by reference. The selection map and the drawable cache start empty.
     */
    public ThumbnailImageAdapter(Context context, List<MediaCamera> mediaCameraList, List<Integer> idList, GridView gridView) {
        this.context = context;
        this.mediaCameraList = mediaCameraList;
        this.idList = idList;
        this.gridView = gridView;
        mInflater = LayoutInflater.from(context);
        this.checkedArray = new HashMap<Integer, MediaCamera>();
        this.imageCache = new HashMap<String, SoftReference<Drawable>>();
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
        int id = mediaCameraList.get(position).getId();
        String path = mediaCameraList.get(position).getData();
        // The cell's check state is read from the item, so the map and the flags must stay in step
        // for the grid to match getCheckList.
        boolean check = mediaCameraList.get(position).isChecked();
        // The returned drawable is ignored; loadThumbnail sets the image on the view itself.
        loadThumbnail(viewHolder.imageView, id, path);
        // Both branches set checked state and visibility, so a recycled cell never keeps another
        // item's check marks.
        if (check) {
            viewHolder.checkBox.setChecked(true);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkLine.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setChecked(false);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.checkLine.setVisibility(View.GONE);
        }
        // The int id is boxed to Integer, so contains finds it by Integer equality against
        // idList's entries.
        if (idList.contains(id)) {
            // Tagging the label with the path ties it to the item it is currently shown for.
            viewHolder.backedTag.setTag(path);
            viewHolder.backedTag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.backedTag.setVisibility(View.GONE);
        }
        return convertView;
    }
    
    /**
     * 分组头部视图
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeaderHolder;
        if (convertView == null) {
            mHeaderHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.item_media_image_header, parent, false);
            mHeaderHolder.headerTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }
        // The library gives each run of consecutive items with equal header ids one header, so the
        // list must be ordered by section for the dates to group correctly.
        mHeaderHolder.headerTextView.setText(String.valueOf(mediaCameraList.get(position).getDateModifiedFormat()));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Items sharing this value fall under the same header.
        return mediaCameraList.get(position).getSection();
    }
    
    /**
     * 加载图片
     * @param imageView ImageView
     * @param id int
     * @param path String
     * @return Drawable
     */
    protected Drawable loadThumbnail(final ImageView imageView, final long id, 
            final String path) {
        Drawable drawable = null;
        // When the cache holds the path but its drawable has been collected, the view is left
        // unchanged and no load is started.
        if (imageCache.containsKey(path)) {
            SoftReference<Drawable> softReference = imageCache.get(path);
            drawable = softReference.get();
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
        } else {
            // The path tag tells onPostExecute whether the view still shows this path; if the view
            // was recycled to another path, the result is discarded.
            imageView.setTag(path);
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    // Loads at full sample size with 16-bit RGB_565 pixels, half the memory of
                    // ARGB_8888, and no dithering.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = false;
                    options.inSampleSize = 1;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    return MediaStore.Images.Thumbnails.getThumbnail(
                            context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND,
                            options);
                }
                @Override
                protected void onPostExecute(Bitmap result) {
                    // Discards the result if the view was rebound to another path while loading,
                    // or if MediaStore returned no thumbnail.
                    if (path.equals(imageView.getTag()) && result != null) {
                        imageView.setImageBitmap(result);
                    }
                }
            }.execute();
        }
        return drawable;
    }
    
    /**
     * Toggles one item, then refreshes so its cell redraws.
     */
    public void checked(int position) {
        doCheck(position);
        notifyDataSetChanged();
    }

    /**
     * Toggles positions 0 to size-1, which must not exceed getCount(). Example: if item 0 is
     * checked and item 1 is not, size 2 unchecks 0 and checks 1.
     */
    public void invertChecked(int size) {
        for (int i = 0; i < size; i++){
            doCheck(i);
        }
        notifyDataSetChanged();
    }


    /**
     * Rebuilds the map to hold exactly positions 0 to size-1, each flagged as checked. Repeated
     * calls therefore leave no duplicates.
     */
    public void allChecked(int size) {
        checkedArray.clear();
        for (int i = 0; i < size; i++){
        	MediaCamera item = (MediaCamera) getItem(i);
            item.setChecked(true);
            checkedArray.put(i, item);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Keys are list positions, so the map stays right only while the list keeps its order.
     */
    private void doCheck(int position) {
        MediaCamera item = (MediaCamera) getItem(position);
        if(item.isChecked()){
            item.setChecked(false);
            // Map.remove takes the boxed position as a key, so this removes that entry and not an
            // index.
            checkedArray.remove(position);
        }else{
            item.setChecked(true);
            checkedArray.put(position,item);
        }
    }

    /**
     * This is the live map, not a copy, so later toggles change what the caller holds.
     */
    public Map<Integer, MediaCamera> getCheckList() {
        return checkedArray;
    }

    /**
     * ViewHolder
     */
    private class ViewHolder {
        /**
         * Caches the cell's looked-up views on its tag, so a recycled cell skips findViewById.
         */
        public ImageView imageView; // 图片
        public CheckBox checkBox; // 选中按钮
        public TextView backedTag; // 已备份标识
        public TextView checkLine; // 选中提示线
    }
    
    /**
     * HeaderViewHolder
     */
    public static class HeaderViewHolder {
		/**
		 * 标题
		 */
        public TextView headerTextView;
    }
}
