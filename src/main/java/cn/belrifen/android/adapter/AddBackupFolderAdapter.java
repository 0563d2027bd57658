package cn.belrifen.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belrifen.android.R;

import java.util.List;

/**
 * The auto-backup folders: one row per folder name, with the folder icon. Rows only show; a tap
 * goes to the list's item click listener.
 */
public class AddBackupFolderAdapter extends ArrayAdapter<String> {
    private Context context;
    /**
     * 布局器
     */
    private int resource;
    private LayoutInflater inflater;

    /**
     * @param objects
     *            folder names; the adapter reads this list directly
     * @param resource
     *            row layout, with the ids of item_filebrowser_row
     * @param autobackup
     *            unused
     * @param handler
     *            unused
     */
    public AddBackupFolderAdapter(Context context, List<String> objects, int resource,
            boolean autobackup, Handler handler) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false because the list view adds the row itself; parent only
            // supplies the layout params.
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.folderImgView = (ImageView) convertView.findViewById(R.id.ImageView01);
            holder.nameTV = (TextView) convertView.findViewById(R.id.d_name_tv);
            holder.sizeTV = (TextView) convertView.findViewById(R.id.d_size_tv);
            // neither the drill-down arrow nor the checkbox applies to these rows
            convertView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
            convertView.findViewById(R.id.check).setVisibility(View.GONE);
            // The arrow and checkbox are hidden only when a row is inflated, and reused rows keep
            // them hidden, so binding must not show them again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every bound field is set on each call, because a reused row still holds the previous
        // row's values.
        holder.folderImgView.setImageResource(R.drawable.folder);
        holder.nameTV.setText(getItem(position));
        // The size slot shows a fixed label instead of a size.
        holder.sizeTV.setText(context.getString(R.string.normal_folder));
        return convertView;
    }

    static class ViewHolder {
        ImageView folderImgView; // 目录图片
        TextView nameTV; // 文件夹名
        TextView sizeTV; // 说明文字
    }
}
