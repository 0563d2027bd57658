/*
 * Keeps one shared stack of registered activities so they can all be finished with a single call.
 * getAppManager creates the instance on first use, and finishAllActivity finishes every entry and
 * then empties the stack.
 */
package cn.belrifen.android.manager;

import android.app.Activity;

import java.util.Stack;

/**
 * Activity stack: registered activities can be finished together (log out, expired session).
 */
public class MiniActivityManager {

    private static MiniActivityManager instance;

    private Stack<Activity> activityStack = new Stack<Activity>();

    private MiniActivityManager() {
    }

    /**
     * 单一实例
     */
    public static synchronized MiniActivityManager getAppManager() {
        // The method is static synchronized, so two threads making the first call at the same time
        // still get one instance.
        if (instance == null) {
            instance = new MiniActivityManager();
        }
        return instance;
    }

    /**
     * 添加Activity到堆栈
     */
    public synchronized void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 结束所有Activity并清空堆栈
     */
    public synchronized void finishAllActivity() {
        // Null entries are skipped. The stack is cleared only after the loop, so the next call
        // starts empty.
        for (Activity activity : activityStack) {
            if (activity != null) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}
