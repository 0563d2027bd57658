/*
 * Lists video folders, each with its name, video count and a thumbnail, plus a selection marker
 * when auto-backup is on. Selection works as it does for image folders: each folder's selected
 * flag and checkedArray change together in doCheck. Deselecting a folder tries to delete its
 * backup record by display name, and on success removes that name from the auto-backup list.
 * Thumbnails are cached on the ThumbnailFolder itself. When a folder has none yet, getView starts
 * a LoadThumbImageAsyncTask for its first video. The task's callback stores the bitmap and
 * messages handler, whose notifyDataSetChanged re-runs getView so the stored bitmap is shown.
 */
package cn.belrifen.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.engine.LoadThumbImageAsyncTask;
import cn.belrifen.android.model.ThumbnailFolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class LocalVideoFolderAdapter extends BaseAdapter {

    private Context context;
    /**
     * 参数列表
     */
    private LinkedList<ThumbnailFolder> thumbs;
    /**
     * 是否是自动备份
     */
    private boolean autobackup;
    /**
     * 自动备份视频列表
     */
    private List<String> vidoeAutobackupList;
    /**
     * 选中的文件列表
     */
    private List<ThumbnailFolder> checkedArray;

    /**
     * vidoeList is kept by reference, so names that doCheck removes also disappear from the
     * caller's list.
     */
    public LocalVideoFolderAdapter(Context context,
            LinkedList<ThumbnailFolder> thumbs, boolean autobackup,
            List<String> vidoeList) {
        this.context = context;
        this.thumbs = thumbs;
        this.autobackup = autobackup;
        this.vidoeAutobackupList = vidoeList;
        checkedArray = new ArrayList<ThumbnailFolder>();
        // Folders already listed for auto-backup start selected, whether or not their rows are
        // ever shown.
        for (int i = 0; autobackup && i < thumbs.size(); i++) {
            // Selected folders are skipped because doCheck would toggle them off and delete their
            // backup record.
            if (!thumbs.get(i).isSelected() && vidoeAutobackupList.contains(thumbs.get(i).getDisplayName())) {
                doCheck(i);
            }
        }
    }
    
    /**
     * handler
     */
    protected Handler handler = new Handler() {
        // Any message, whatever its what value, just triggers a redraw. The no-argument Handler
        // binds to the Looper of the thread that builds the adapter, so construction must happen
        // on a thread that has one.
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };
    

    @Override
    public int getCount() {
        return thumbs.size();
    }

    @Override
    public Object getItem(int position) {
        return thumbs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_media_image_folder_browser, null);
            holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.imageView_thumbnail);
            holder.tName = (TextView) convertView.findViewById(R.id.folder_title);
            holder.tNum = (TextView) convertView.findViewById(R.id.folder_title_num);
            holder.selectAblumImgView = (ImageView) convertView.findViewById(R.id.select_album);
            if (this.autobackup) { // 当前是自动备份
                // 选中按钮
                holder.selectAblumImgView.setBackgroundResource(R.drawable.autobackup_select_album_btn_selecter);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ThumbnailFolder thumb = (ThumbnailFolder) getItem(position);
        // Same object as thumb, so this is thumb's own flag.
        boolean selected = thumbs.get(position).isSelected();
        if (this.autobackup) { // 当前是自动备份
            if (selected) { // 如果已经选中
                // 背景设置为已经选中
                holder.selectAblumImgView.setBackgroundResource(R.drawable.select_album_selected);
            } else {
                // As with images: a folder still listed here, whose record was not deleted, is
                // selected again on binding.
                if (vidoeAutobackupList.contains(thumb.getDisplayName())) { // 当前媒体库位于已经选中名单中
                    // 处理选中相册
                    doCheck(position);
                    // 背景设置为已经选中
                    holder.selectAblumImgView.setBackgroundResource(R.drawable.select_album_selected);
                } else { // 未选中
                    // 背景设置为未选中
                    holder.selectAblumImgView.setBackgroundResource(R.drawable.select_album_unselected);
                }
            }
        }
        holder.tName.setText(thumb.getDisplayName());
        // The count is followed by the video string, e.g. 3 becomes "3" plus that string.
        holder.tNum.setText(String.valueOf(thumb.getPicturecount()) + context.getString(R.string.video));
        // The bitmap stored by an earlier load is reused, so each folder's thumbnail is fetched
        // until one load succeeds.
        if (thumb.getBitmap() != null) {
            holder.iv.setImageBitmap(thumb.getBitmap());
        } else {
            // Nothing is set on iv here; the image appears on the rebind after the load's
            // callback. Every bind that finds no bitmap starts another task.
            loadImage(context, thumb);
        }
        return convertView;
    }
    
    /**
     * 缓存图像
     * @param context Context
     * @param thumb ThumbnailFolder
     */
    private void loadImage(Context context, final ThumbnailFolder thumb){
        // Uses the first entry's id, so getCamera() must not be empty.
        new LoadThumbImageAsyncTask(context, thumb.getCamera().get(0).getId(),
                new LoadThumbImageAsyncTask.LoadImageAsyncTaskCallback() {
                    
                    @Override
                    public void afterLoadImage(Bitmap bitmap) {
                        // A null result stores nothing and sends no redraw, so the next bind of
                        // this folder starts a new load.
                        if (bitmap != null) {
                            thumb.setBitmap(bitmap);
                            // The redraw goes through handler, so notifyDataSetChanged runs on the
                            // handler's thread.
                            handler.sendEmptyMessage(0);
                        }
                    }
                }).execute();
    }
    
    /**
     * @param position 选中文件夹
     */
    public void checked(int position) {
        // Refreshing after the toggle makes getView redraw the marker from the new flag.
        doCheck(position);
        notifyDataSetChanged();
    }

    /**
     * @param position 更改文件夹选中状态
     */
    private void doCheck(int position) {
        ThumbnailFolder item = (ThumbnailFolder) getItem(position);
        if (item.isSelected()) { // 已经选中
            // Deselection goes ahead below even if the delete fails; only the name-list removal
            // depends on it.
            if (BackupFilePathsTable.del4Displayname(item.getDisplayName())) { // 如果从数据库删数据删除成功
                vidoeAutobackupList.remove(item.getDisplayName());
            }
            item.setSelected(false);
            checkedArray.remove(item);
        } else { // 未选中
            item.setSelected(true);
            checkedArray.add(item);
        }
    }

    /**
     * 从上一个文件夹页，传递过来的选中的文件夹列表
     * (开启自动备份)
     * @return 选中的文件夹列表
     */
    public List<ThumbnailFolder> getCheckList() {
        // This is the live list, not a copy, so later toggles change what the caller holds.
        return checkedArray;
    }
    
    /**
     * Caches the row's looked-up views on its tag, so a recycled row skips findViewById.
     */
    public class ViewHolder{
        /**
         * 缩略图标
         */
        ImageView iv;
        /**
         * 标题
         */
        TextView tName;
        /**
         * 数量
         */
        TextView tNum;
        /**
         * 选中框
         */
        ImageView selectAblumImgView;
    }

}
