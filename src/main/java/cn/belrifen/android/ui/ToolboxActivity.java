/*
 * Shows the auto-backup tools as a grid with sticky section headers and opens the matching screen
 * when a tile is tapped. initGridView builds Toolbox entries from parallel icon and name arrays,
 * gives each distinct tool type a section number, and hands the list to ToolboxAdapter. The
 * adapter draws both the tiles and the headers from that one list. onItemClick maps grid positions
 * to screens, so the order of the arrays fixes which tile opens what.
 */
package cn.belrifen.android.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.model.Toolbox;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 工具箱
 */
public class ToolboxActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	private List<Toolbox> toolboxList;
	private TextView captionTv;
	private Button goBackBtn;
	private GridView autobackupTools;
	/**
	 * Next section number to hand out. Because it is static, it keeps counting across instances of
	 * this activity while sectionMap starts empty for each instance, so header ids only have to
	 * differ between types and need not start at 1.
	 */
	private static int section = 1;
	/**
	 * Maps a tool type's text to its section number. Entries with the same type get the same
	 * number and so share one header.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_autobackup);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViewById() {
		captionTv = (TextView) this.findViewById(R.id.title_caption);
		goBackBtn = (Button) this.findViewById(R.id.title_go_back);
		autobackupTools = (GridView) this.findViewById(R.id.autobackup_tools);
	}

	@Override
	protected void initListener() {
		goBackBtn.setOnClickListener(this);
		autobackupTools.setOnItemClickListener(this);

	}

	@Override
	protected void initView() {
		captionTv.setText(R.string.tools_caption);
		initGridView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_go_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 初始化工具箱GridView
	 * 
	 */
	public void initGridView() {
		toolboxList = new ArrayList<Toolbox>();
		// The icon and name arrays are read by the same index, so they must keep the same length
		// and order. Position 0 is album, 1 is video and 2 is folder, which onItemClick relies on.
		Integer[] toolsIcon = new Integer[] { R.drawable.autobackup_photo_btn_selector,
				R.drawable.autobackup_video_btn_selector, R.drawable.autobackup_filebackup_btn_selector,};
		Integer[] toolsName = new Integer[] { R.string.autobackup_album, R.string.autobackup_video, R.string.autobackup_folder };

		for (int i = 0; i < toolsIcon.length; i++) {
			Toolbox toolbox = new Toolbox();
			// Every entry gets the same type string, so all three end up in one section.
			toolbox.setToolType(getString(R.string.autobackup));
			toolbox.setToolName(getString(toolsName[i].intValue()));
			toolbox.setToolIcon(toolsIcon[i]);
			toolboxList.add(toolbox);
		}

		ListIterator<Toolbox> it = toolboxList.listIterator();
		while (it.hasNext()) {
			Toolbox tb = it.next();
			String toolType = tb.getToolType();
			// The first time a type is seen it takes the current counter, and the counter
			// advances. For example, with section at 1 the first entry gets 1, and the next two
			// find the type already in the map and also get 1.
			if (!sectionMap.containsKey(toolType)) {
				tb.setSection(section);
				sectionMap.put(toolType, section);
				section++;
			} else {
				tb.setSection(sectionMap.get(toolType));
			}
		}

		autobackupTools.setAdapter(new ToolboxAdapter(toolboxList));
		// A transparent selector leaves press feedback to the state-list icons that getView sets
		// as each tile's background.
		autobackupTools.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	class ToolboxAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

		private LayoutInflater mInflater;
		private List<Toolbox> toolboxList;

		public ToolboxAdapter(List<Toolbox> toolboxList) {
			this.toolboxList = toolboxList;
			this.mInflater = LayoutInflater.from(ToolboxActivity.this);
		}

		@Override
		public int getCount() {
			return toolboxList.size();
		}

		@Override
		public Object getItem(int position) {
			return toolboxList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 创建工具箱
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled view carries its ViewHolder as its tag, so the child lookups happen only
			// when a tile is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_autobackup, parent, false);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
				viewHolder.toolName = (TextView) convertView.findViewById(R.id.item_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Toolbox toolbox = toolboxList.get(position);
			int icon = toolbox.getToolIcon();
			String name = toolbox.getToolName();

			viewHolder.imageView.setBackgroundResource(icon);
			viewHolder.toolName.setText(name);
			return convertView;
		}

		/**
		 * 获得header
		 */
		@Override
		public long getHeaderId(int position) {
			// StickyGridHeaders puts consecutive items with equal ids under one header.
			// getHeaderView takes that header's text from the tool type at the given position.
			return toolboxList.get(position).getSection();
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder mHeaderHolder;
			if (convertView == null) {
				mHeaderHolder = new HeaderViewHolder();
				convertView = mInflater.inflate(R.layout.item_toolbox_header, parent, false);
				mHeaderHolder.headerTextView = (TextView) convertView.findViewById(R.id.header);
				convertView.setTag(mHeaderHolder);
			} else {
				mHeaderHolder = (HeaderViewHolder) convertView.getTag();
			}
			Toolbox toolbox = toolboxList.get(position);
			mHeaderHolder.headerTextView.setText(toolbox.getToolType());
			return convertView;
		}

		class HeaderViewHolder {
			public TextView headerTextView;
		}

		private class ViewHolder {
			public ImageView imageView;
			public TextView toolName;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// Positions follow the list built in initGridView. Positions 0 and 1 open
		// AutoBackupAlbumsActivity with "type" set to 0 or 1, and position 2 opens the folder
		// screen.
		switch (position) {
		case 0:
			intent.putExtra("type", 0);
			intent.setClass(this, AutoBackupAlbumsActivity.class);
			startActivity(intent);
			break;
		case 1:
			intent.putExtra("type", 1);
			intent.setClass(this, AutoBackupAlbumsActivity.class);
			startActivity(intent);
			break;
		case 2:
			intent.setClass(this, AutoBackupFoldersActivity.class);
			startActivity(intent);
			break;
		case 3:
			Utils.showToast("正在维护");
			break;
		default:
			break;
		}
		
	}

}
