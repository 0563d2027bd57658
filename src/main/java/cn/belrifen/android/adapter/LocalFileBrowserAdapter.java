package cn.belrifen.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.model.Detail;
import cn.belrifen.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件浏览器文件夹ListView适配器
 */
public class LocalFileBrowserAdapter extends ArrayAdapter<Detail>{
    /**
     * inflater
     */
    private LayoutInflater inflater;
    /**
     * 上下文对象
     */
    private Context context;
    /**
     * 布局器
     */
    private int resource;
    /**
     * 选中的文件列表
     */
    private List<Detail> checkedArray = new ArrayList<Detail>();
    
    /**
     * When true, folders get a checkbox and tap handler instead of the drill-down arrow, and plain
     * files get no checkbox.
     */
    private boolean autobackup = false;
    
    /**
     * handler
     */
    private Handler handler;
    
    /**
     * 构造函数
     * @param ctx
     * @param objects
     */
    public LocalFileBrowserAdapter(Context ctx,ArrayList<Detail> objects,
            int resource,boolean autobackup,Handler handler){
        // The same list is passed to the ArrayAdapter, so getItem(position) reads the caller's
        // list directly.
        super(ctx,resource,objects);
        this.context = ctx;
        this.autobackup = autobackup;
        this.handler = handler;
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * 反选
     * @param size 
     */
    public void invertChecked(int size) {
        for (int i = 0; i < size; i++){
            doCheck(i);
        }
        notifyDataSetChanged();
    }

    /**
     * 选中
     * @param position
     */
    public void checked(int position) {
        doCheck(position);
        notifyDataSetChanged();
    }

    /**
     * 选中处理
     * @param position
     */
    private void doCheck(int position) {
        Detail item = getItem(position);
        if(item.isClick()){
            item.setClick(false);
            checkedArray.remove(item);
        }else{
            item.setClick(true);
            checkedArray.add(item);
        }
    }

    /**
     * 获取选中
     * @return
     */
    public List<Detail> getCheckList() {
        // Returns the live list, so later toggles are visible to any caller holding it.
        return checkedArray;
    }
    
    static class ViewHolder {
        /**
         * 目录图片
         */
        ImageView folderImgView;
        /**
         * 文件名
         */
        TextView nameTV;
        /**
         * 文件大小
         */
        TextView sizeTV;
        /**
         * 下一级目录
         */
        ImageView arrow;
        /**
         * 媒体图片
         */
        ImageView imgMedia;
        /**
         * 选择框
         */
        CheckBox check;
        /**
         * 布局
         */
        RelativeLayout btnLayout;
    }
    /**
     * {@inheritDoc}
     */
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        Detail item = getItem(position);
        if(null != item){ // 如果内容不为空
            if (convertView == null) {// 如果没有可复用的View
                // Views built here are reused for other rows, so every visibility and text set
                // below must be reset on each bind.
                convertView = inflater.inflate(resource, null);// 构建一个View
                // 构建一个Holder
                holder = new ViewHolder();
                // 文件夹图片
                holder.folderImgView = (ImageView)convertView.findViewById(R.id.ImageView01);
                // 下一级图标
                holder.arrow = (ImageView)convertView.findViewById(R.id.image_arrow);
                // 文件名
                holder.nameTV=(TextView)convertView.findViewById(R.id.d_name_tv);
                // 文件大小
                holder.sizeTV=(TextView)convertView.findViewById(R.id.d_size_tv);
                // 选框
                holder.check = (CheckBox)convertView.findViewById(R.id.check);
                holder.btnLayout = (RelativeLayout)convertView.findViewById(R.id.btn_layout);
                // 向View添加Holder
                convertView.setTag(holder);
            } else {
                // 获取Holder
                holder = (ViewHolder)convertView.getTag();
            }
            holder.nameTV.setText(item.getName()); // 设置文件名
            holder.nameTV.setTextSize(16);
            holder.sizeTV.setVisibility(View.VISIBLE);
            holder.arrow.setVisibility(View.GONE); // 不显示下一级图标
            // Hidden and made non-clickable by default; only the branches below show it again, so
            // a recycled row never keeps a stale checkbox or the tap handler of another row.
            holder.check.setVisibility(View.GONE); // 不显示选框
            holder.check.setClickable(false);
            holder.btnLayout.setOnClickListener(null);
            holder.btnLayout.setClickable(false);
            if (Utils.getDetailsIcon(item.getIcon())==R.drawable.folder) { // 如果是文件夹，
                holder.sizeTV.setText(context.getResources().getString(R.string.normal_folder)); // 设置说明文字
                if (autobackup) { // 如果是自动备份
                    holder.check.setVisibility(View.VISIBLE);
                    holder.check.setChecked(item.isClick());
                    // The listener is installed only in this branch; the reset above clears it
                    // when a recycled row later shows a file or the parent entry.
                    holder.btnLayout.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // Toggles the row first, then tells the handler with what = 1 so the
                            // owner can react to the new selection.
                            checked(position);
                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    });
                }else {
                    holder.arrow.setVisibility(View.VISIBLE); // 显示下一级图标
                }
            }else if(Utils.getDetailsIcon(item.getIcon())==R.drawable.go_last_list){ // 如果是上一级图表
                // sizeTV is hidden here only; the reset above shows it again for other rows.
                holder.sizeTV.setVisibility(View.GONE); // 不显示文字说明
                // The parent-directory row uses a larger 18sp name, instead of the layout's 16sp,
                // and a fixed label instead of the item's name.
                holder.nameTV.setTextSize(18);
                holder.nameTV.setText(R.string.listview_last_level);
            }else {
                holder.sizeTV.setText(context.getString(R.string.file_size)+Utils.formatSize(item.getSize()));
                if (!autobackup) {
                    holder.check.setVisibility(View.VISIBLE);
                    holder.check.setChecked(item.isClick());
                }
            }
            holder.folderImgView.setImageResource(Utils.getDetailsIcon(item.getIcon())); // 设置显示的图标
        }
		return convertView;
	}
}
