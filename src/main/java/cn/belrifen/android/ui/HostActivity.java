package cn.belrifen.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.component.ShowDialog;
import cn.belrifen.android.datasets.ServiceTable;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.ui.base.BaseActivity;
import cn.belrifen.android.util.Utils;

import java.util.List;

/**
 * 服务器页面
 */
public class HostActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private ServiceTable dao;
	private List<String> ips;
	private TextView captionTv;// title的text
	private ListView serverList;
	private Button goBackBtn;
	private Button add;
	private ShowDialog dialog;
	/**
	 * Host of the row last long-pressed; the update branch of onClick relies on
	 * onContextItemSelected having set it first.
	 */
	private String oldHost;
	private String hostIp;
	private ServiceIpAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_selectserver);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViewById() {
		captionTv = (TextView) findViewById(R.id.title_caption);
		goBackBtn = (Button) findViewById(R.id.title_go_back);
		serverList = (ListView) findViewById(R.id.TaxiList);
		add = (Button) findViewById(R.id.add_sever);
	}

	@Override
	protected void initListener() {
		goBackBtn.setOnClickListener(this);
		add.setOnClickListener(this);
		serverList.setOnItemClickListener(this);
	}

	@Override
	protected void initView() {
		hostIp = MiniSharePre.getHost();
		dao = new ServiceTable(this);
		captionTv.setText(R.string.selet_server_title);
		add.setVisibility(View.VISIBLE);
		// Long presses on rows now reach onCreateContextMenu and then onContextItemSelected.
		registerForContextMenu(serverList);
		ips = dao.getAllIp();
		adapter = new ServiceIpAdapter();
		serverList.setAdapter(adapter);
	}

	/**
	 * 长按菜单触发
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.context_menu, menu);
	}

	/**
	 * 长按菜单被选中
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// getItemId returns the position, so menuInfo.id is the row index into ips.
		int id = (int) menuInfo.id;
		oldHost = ips.get(id);
		switch (item.getItemId()) {
		case R.id.update_ip:
			dialog = new ShowDialog(this, true, oldHost, null,
					getResources().getString(R.string.update_host), null,
					getResources().getString(R.string.dialog_ok),
					getResources().getString(R.string.dialog_cancel), this);
			dialog.showDialog();
			break;
		case R.id.delete_ip:
			dao.deleteIp(oldHost);
			ips = dao.getAllIp();
			adapter.notifyDataSetChanged();
			// The saved host is cleared only when it is the deleted entry.
			if (("http://" + oldHost).equals(MiniSharePre.getHost())) {
				MiniSharePre.setHost("");
			}
			break;
		default:
			break;
		}
		return true;
	}

	/** 服务器列表适配器* */
	public class ServiceIpAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return ips.size();
		}

		@Override
		public Object getItem(int position) {
			return ips.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(HostActivity.this,
						R.layout.item_selectserver, null);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView
						.findViewById(R.id.select_servertxt);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.select_imag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String ips_host = "http://" + ips.get(position);
			// Visibility is set in both branches so that a recycled row never keeps the previous
			// row's check icon.
			if (!TextUtils.isEmpty(hostIp)&&!TextUtils.isEmpty(ips_host)&&hostIp.equals(ips_host)) {
				holder.iv.setVisibility(View.VISIBLE);
			}else{
				holder.iv.setVisibility(View.GONE);
			}
			if (holder.tv != null) {
				holder.tv.setText(ips_host);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView tv;
			ImageView iv;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_go_back: // 返回按钮
			finish();
			break;
		case R.id.negativeButton: // 关闭弹出框
			dialog.dimissDialog();
			break;
		case R.id.positiveButton:// 确认添加或修改服务器
			String newHost = dialog.getEditText().trim();
			if (TextUtils.isEmpty(newHost)) {
				Utils.showToast(R.string.ip_not_null);
				return;
			} else {
				if (newHost.startsWith("http://")) {
					newHost = newHost.replace("http://", "");
				}else if(newHost.startsWith("https://")){
					Utils.showToast(R.string.https_support);
					return;
				}
				if (dialog.isAdd()) {
					boolean added = dao.addIp(newHost);
					// When addIp returns false, the dialog stays open so the entry can be edited.
					if (!added) {
						Utils.showToast(R.string.ip_isexist);
						return;
					}
					ips = dao.getAllIp();
					adapter.notifyDataSetChanged();
				} else {
					dao.updateIp(oldHost, newHost);
					ips = dao.getAllIp();
					adapter.notifyDataSetChanged();
				}
				dialog.dimissDialog();
			}
			break;
		case R.id.add_sever:
			dialog = new ShowDialog(this, true, null,
					getResources().getString(R.string.input_hint_host),
					getResources().getString(R.string.add_host), null,
					getResources().getString(R.string.dialog_ok),
					getResources().getString(R.string.dialog_cancel), this);
			dialog.showDialog();
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String ip = ips.get(position);
		// The saved value carries the scheme, while the "ip" extra holds the bare host.
		MiniSharePre.setHost("http://" + ip);
		Intent intent=new Intent();
		intent.putExtra("ip", ip);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
