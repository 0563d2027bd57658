/*
 * Lists image folders, each with its name, picture count and a thumbnail of its first image loaded
 * through the shared image loader, plus a selection marker when auto-backup is on. Selection is
 * kept twice: in each folder's selected flag and in checkedArray. In this adapter both are changed
 * only through doCheck, which the constructor, getView and checked() all call. Deselecting a
 * folder also tries to delete its backup record by display name, and on success drops that name
 * from the auto-backup name list. getCheckList hands the live selection list to the caller.
 */
package cn.belrifen.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.model.ThumbnailFolder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class LocalImageFolderAdapter extends BaseAdapter {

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
     * 自动备份列表
     */
    private List<String> imgAutobackupList;
    /**
     * 选中的文件列表
     */
    private List<ThumbnailFolder> checkedArray;
    /**
     * 图片显示选项
     */
    private DisplayImageOptions options;
    
    /**
     * imgList is kept by reference, so names that doCheck removes also disappear from the caller's
     * list.
     */
    public LocalImageFolderAdapter(Context context, LinkedList<ThumbnailFolder> thumbs, boolean autobackup, List<String> imgList) {
        this.context = context;
        this.thumbs = thumbs;
        this.autobackup = autobackup;
        this.imgAutobackupList = imgList;
        checkedArray = new ArrayList<ThumbnailFolder>();
        // Folders already listed for auto-backup start selected, whether or not their rows are
        // ever shown.
        for (int i = 0; autobackup && i < thumbs.size(); i++) {
            // Already-selected folders are skipped because doCheck toggles: calling it on them
            // would deselect them and delete their backup record.
            if (!thumbs.get(i).isSelected() && imgAutobackupList.contains(thumbs.get(i).getDisplayName())) {
                doCheck(i);
            }
        }
        // Missing or unloadable images show img_list_error. Loaded images are cached in memory and
        // on disk, and EXIF orientation is applied.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.img_list_error)//
                .showImageOnFail(R.drawable.img_list_error)//
                .cacheInMemory(true)//
                .cacheOnDisc(true)//
                .considerExifParams(true)//
                .build();
    }
    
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
            // This background is set once, at inflation; in auto-backup mode every bind below
            // replaces it with the selected or unselected drawable.
            if (this.autobackup) { // 当前是自动备份
                // 选中按钮
                holder.selectAblumImgView.setBackgroundResource(R.drawable.autobackup_select_album_btn_selecter);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ThumbnailFolder thumb = (ThumbnailFolder) getItem(position);
        // Same object as thumb, so this is thumb's own flag.
        boolean selected = thumbs.get(position).isSelected();
        if (this.autobackup) { // 当前是自动备份
            if (selected) { // 如果已经选中
                // 背景设置为已经选中
                holder.selectAblumImgView.setBackgroundResource(R.drawable.select_album_selected);
            } else {
                // The constructor has selected every listed folder; one still listed here, whose
                // record was not deleted, is selected again on binding.
                if (imgAutobackupList.contains(thumb.getDisplayName())) { // 当前媒体库位于已经选中名单中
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
        // The count is followed by the paper string, e.g. 12 becomes "12" plus that string.
        holder.tNum.setText(String.valueOf(thumb.getPicturecount()) + context.getString(R.string.paper));
        Belrifen.imageLoader.displayImage("file://" + thumb.getCamera().get(0).getData(), holder.iv, options);
        return convertView;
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
            // The folder is deselected below whether or not the delete succeeds; only the
            // name-list removal depends on it.
            if (BackupFilePathsTable.del4Displayname(item.getDisplayName())) { // 如果从数据库删数据删除成功
                imgAutobackupList.remove(item.getDisplayName());
            }
            item.setSelected(false);
            // List.remove(Object) drops the first element equal to item; nothing happens if it is
            // absent.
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
