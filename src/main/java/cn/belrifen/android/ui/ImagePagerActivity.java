/*
 * Shows a swipeable gallery of images. The image URLs, names and starting index come from the
 * launching intent, and each page is an ImageDetailFragment. A translucent title bar shows a page
 * counter and a shortened image name. The "action.imageTitleVisble" broadcast toggles the bar and
 * a touch-down shows it again; both restart a five-second countdown. A daemon CountTimeThread
 * checks that countdown once a second and, when it runs out, messages ViewHandler, which hides the
 * bar on the main thread.
 */
package cn.belrifen.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.belrifen.android.R;
import cn.belrifen.android.component.HackyViewPager;

import java.lang.ref.WeakReference;

public class ImagePagerActivity extends FragmentActivity implements View.OnClickListener {

    private static final String STATE_POSITION = "STATE_POSITION";

    private HackyViewPager mPager;
    private int pagerPosition;
    private String[] urls;
    private String[] imageNames;
    private TextView indicator;
    private TextView imageNameTv;

    private Button goBackBtn;
    private RelativeLayout imgTitleLayout;
    private CountTimeThread mCountTimeThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail_pager);
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        // initAction must run before initView, because it fills urls and imageNames, which the
        // adapter and the first name label read.
        initAction();
        findViewById();
        initView(savedInstanceState);
        startCountTimeThread();
    }

    private void findViewById() {
        goBackBtn = (Button) findViewById(R.id.title_go_back);
        mPager = (HackyViewPager) this.findViewById(R.id.pager);
        indicator = (TextView) this.findViewById(R.id.image_indicator);
        imageNameTv = (TextView) this.findViewById(R.id.image_name);
        imgTitleLayout = (RelativeLayout) this.findViewById(R.id.pager_img_title);

        // Drawable alpha runs from 0 to 255, so 100 leaves the bar background about 40% opaque
        // over the image.
        imgTitleLayout.getBackground().setAlpha(100);
    }

    private void initView(Bundle savedInstanceState) {
        goBackBtn.setOnClickListener(this);
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
        mPager.setAdapter(mAdapter);

        CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
        indicator.setText(text);
        // This first label is shown in full; only onPageSelected shortens long names.
        imageNameTv.setText(imageNames[0]);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page indexes are zero-based, so selecting index 2 of 5 formats the string with 3
                // and 5.
                CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter()
                        .getCount());
                indicator.setText(text);
                String imgName;

                // Names longer than 10 characters are cut to their first half plus ".jpg". For
                // example, the 12-character "abcdefghijkl" keeps 6 characters and shows as
                // "abcdef.jpg". Names of 10 or fewer characters are shown unchanged.
                if (imageNames[position].length() > 10) {
                    imgName = imageNames[position].substring(0, (imageNames[position].length() / 2)) + ".jpg";
                } else {
                    imgName = imageNames[position];
                }
                
                imageNameTv.setText(imgName);
            }
        });

        // A saved index overrides the intent's starting index, so after recreation the pager
        // returns to the page that was showing.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        mPager.setCurrentItem(pagerPosition);
    }

    private void initAction() {
        IntentFilter intentFileter = new IntentFilter();
        intentFileter.addAction("action.imageTitleVisble");
        intentFileter.setPriority(1000);
        this.registerReceiver(toggleTitleRec, intentFileter);

        imageNames = getIntent().getStringArrayExtra("belrifen.IMAGE_NAMES");
        pagerPosition = getIntent().getIntExtra("belrifen.IMAGE_POSITION", 0);
        urls = getIntent().getStringArrayExtra("belrifen.IMAGES");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed so broadcasts stop resetting the timer. Interrupting the thread
        // wakes it from sleep so its loop returns.
        unregisterReceiver(toggleTitleRec);
        mCountTimeThread.interrupt();
        super.onDestroy();
    }

    BroadcastReceiver toggleTitleRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every toggle restarts the countdown, so a bar that has just been shown stays at
            // least five seconds.
            mCountTimeThread.reset();
            boolean isVisible = imgTitleLayout.getVisibility() == View.VISIBLE;

            if (!isVisible) {
                imgTitleLayout.setVisibility(View.VISIBLE);
            } else {
                imgTitleLayout.setVisibility(View.INVISIBLE);
            }
        }
    };

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public String[] fileList;

        public ImagePagerAdapter(FragmentManager fm, String[] fileList) {
            super(fm);
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.length;
        }

        @Override
        public Fragment getItem(int position) {
            String url = fileList[position];
            return ImageDetailFragment.newInstance(url);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only finger-down matters. It restarts the countdown and, if the bar is hidden (INVISIBLE
        // from the receiver or GONE from the timer), shows it and consumes the touch. When the bar
        // is already visible, the event goes to default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mCountTimeThread.reset();
            boolean isVisible = imgTitleLayout.getVisibility() == View.VISIBLE;
            if (!isVisible) {
                imgTitleLayout.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void startCountTimeThread() {
        mCountTimeThread = new CountTimeThread(5);
        mCountTimeThread.start();
    }

    private class CountTimeThread extends Thread {
        private final long maxVisibleTime;
        private volatile long startVisibleTime;

        public CountTimeThread(int second) {
            // 5 seconds becomes 5000 ms. The daemon flag keeps this thread from holding the
            // process open.
            this.maxVisibleTime = second * 1000;
            this.setDaemon(true);
        }

        /**
         * The main thread calls this while run() reads the field; volatile makes the new start
         * time visible to the counting thread.
         */
        public synchronized void reset() {
            startVisibleTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            startVisibleTime = System.currentTimeMillis();
            while (true) {
                // The time is checked only once per second, so the hide message goes out between 5
                // and about 6 seconds after the last reset.
                if (startVisibleTime + maxVisibleTime < System.currentTimeMillis()) {
                    mHandler.sendHideControllMessage();
                    // The window restarts after each message, so one is sent about every five
                    // seconds even while the bar is already hidden; hide() then does nothing.
                    startVisibleTime = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // onDestroy 中断线程后结束
                    return;
                }
            }
        }
    }

    private void hide() {
        if (imgTitleLayout.getVisibility() == View.VISIBLE) {
            imgTitleLayout.setVisibility(View.GONE);
        }
    }

    private static class ViewHandler extends Handler {
        private final int MSG_HIDE = 1;
        private WeakReference<ImagePagerActivity> weakRef;

        public ViewHandler(ImagePagerActivity activity) {
            weakRef = new WeakReference<ImagePagerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets a destroyed activity be collected while hide messages are
            // still queued; such messages are then dropped.
            ImagePagerActivity activity = weakRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_HIDE:
                        activity.hide();
                        break;
                }
            }
            super.handleMessage(msg);
        }

        public void sendHideControllMessage() {
            obtainMessage(MSG_HIDE).sendToTarget();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so messages sent by the
     * counting thread are handled there.
     */
    private ViewHandler mHandler = new ViewHandler(this);

    @Override
    public void onClick(View v) {
        this.finish();

    }
}
