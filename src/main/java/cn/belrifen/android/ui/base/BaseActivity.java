/*
 * Base of the app's screens. onCreate adds each activity to MiniActivityManager, then calls
 * findViewById, initListener and initView in that order, so listener setup and initView can use
 * the view fields found first.
 */
package cn.belrifen.android.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.belrifen.android.manager.MiniActivityManager;

/**
 * 所有页面的基类
 * 
 * 子类在super.onCreate之前调用setContentView，这里依次调用findViewById()、initListener()和initView()时控件已存在
 */
public abstract class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MiniActivityManager.getAppManager().addActivity(this);
		findViewById();
		initListener();
		initView();
	}

	/**
	 * 查找控件
	 */
	protected abstract void findViewById();

	/**
	 * 设置监听
	 */
	protected abstract void initListener();

	/**
	 * 初始化页面数据
	 */
	protected abstract void initView();

	/**
	 * 打开页面
	 * 
	 * @param clazz
	 */
	public void openActivity(Class<?> clazz) {
		// Opens the screen with no extras; screens that need extras build their own Intent.
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}
}
