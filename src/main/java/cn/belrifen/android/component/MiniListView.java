package cn.belrifen.android.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.belrifen.android.R;

/**
 * Pull-to-refresh list: a ListView whose first row (position 0) is a pull-to-refresh header. The header
 * is folded away (height 0) until the list, scrolled to its top, is pulled down. Released
 * after being pulled further than its full height, it stays open in the refreshing state and
 * the listener's onRefresh is called; stopRefresh folds it away again.
 */
public class MiniListView extends ListView {

	/**
	 * The header follows the finger at this fraction of the pulled distance.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	private static final int ROTATE_ANIM_DURATION = 180;

	/**
	 * Header states. NORMAL shows the arrow and the pull hint. READY shows the arrow turned up,
	 * meaning letting go now would refresh. REFRESHING shows the progress bar instead of the
	 * arrow.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;

	/**
	 * -1 means no gesture is being tracked. It is reset when the finger is lifted or the gesture
	 * is cancelled.
	 */
	private float mLastY = -1;
	private MiniListViewListener mListViewListener;

	/**
	 * Header row; holds mHeaderContainer, whose height is the visible part of the header.
	 */
	private LinearLayout mHeaderView;
	private LinearLayout mHeaderContainer;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mHeaderTimeView;
	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;

	/**
	 * Full height of the header content.
	 */
	private int mHeaderViewHeight;
	private int mState = STATE_NORMAL;
	/**
	 * True from a refresh-starting release until stopRefresh. While it is set, pulling changes
	 * only the height, never the state.
	 */
	private boolean mPullRefreshing = false;

	public MiniListView(Context context) {
		super(context);
		initHeader(context);
	}

	public MiniListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
	}

	public MiniListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader(context);
	}

	private void initHeader(Context context) {
		mHeaderContainer = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.xlistview_header, null);
		mHeaderView = new LinearLayout(context);
		// Added at height 0, so the header starts folded away.
		mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		View content = mHeaderContainer.findViewById(R.id.xlistview_header_content);
		mArrowImageView = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mProgressBar = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHintTextView = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_time);
		// The content has a fixed height in the layout.
		mHeaderViewHeight = content.getLayoutParams().height;

		// With setFillAfter the arrow stays turned after the animation ends, instead of snapping
		// back.
		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);

		addHeaderView(mHeaderView);
	}

	/**
	 * Load-more is not offered: the list has no footer row and MiniListViewListener has no
	 * load-more call, so there is nothing to switch.
	 */
	public void setPullLoadEnable(boolean enable) {
	}

	/**
	 * Folds the header away after a refresh.
	 */
	public void stopRefresh() {
		// With no refresh running this is a no-op, so calling it twice is harmless.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			setVisibleHeight(0);
		}
	}

	/**
	 * Nothing to stop, as load-more is not offered (see setPullLoadEnable).
	 */
	public void stopLoadMore() {
	}

	/**
	 * @param time
	 *            shown in the header as the last refresh time
	 */
	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	public void setXListViewListener(MiniListViewListener l) {
		mListViewListener = l;
	}

	private int getVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		// Pushing up past the folded position clamps to 0 rather than giving a negative layout
		// height.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer
				.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// Same-state calls return at once, so the arrow animation is not restarted on every move
		// event.
		if (state == mState) {
			return;
		}
		if (state == STATE_REFRESHING) {
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
		} else {
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			if (state == STATE_READY) {
				mArrowImageView.startAnimation(mRotateUpAnim);
				mHintTextView.setText(R.string.xlistview_header_hint_ready);
			} else {
				// Turn the arrow back only when it was up. Coming from REFRESHING it was hidden
				// with no animation, so just clear it.
				if (mState == STATE_READY) {
					mArrowImageView.startAnimation(mRotateDownAnim);
				} else {
					mArrowImageView.clearAnimation();
				}
				mHintTextView.setText(R.string.xlistview_header_hint_normal);
			}
		}
		mState = state;
	}

	/**
	 * Opens the header by delta pixels and shows whether letting go would refresh.
	 */
	private void updateHeaderHeight(float delta) {
		// The cast truncates, so moves under one pixel are lost. For example, deltaY 1.5 / 1.8 =
		// 0.83 adds 0.
		setVisibleHeight((int) delta + getVisibleHeight());
		if (!mPullRefreshing) {
			// Strictly greater: a header opened to exactly its full height does not arm a refresh.
			if (getVisibleHeight() > mHeaderViewHeight) {
				setHeaderState(STATE_READY);
			} else {
				setHeaderState(STATE_NORMAL);
			}
		}
		// keep the header in view while it is pulled
		setSelection(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A MOVE arriving with no DOWN before it starts from here, so its delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Only at the top of the list, and only while the header is open or the finger moves
			// down. Pushing up then folds an open header.
			if (getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// For example, a finger move of 90 px opens the header by 50 px.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// finger lifted or gesture cancelled
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// mPullRefreshing keeps onRefresh from being called again until stopRefresh.
				if (!mPullRefreshing && getVisibleHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					setHeaderState(STATE_REFRESHING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// open at full height while refreshing, folded away otherwise
				setVisibleHeight(mPullRefreshing ? mHeaderViewHeight : 0);
			}
			break;
		}
		// Always handed on, so the list keeps scrolling while the header is pulled.
		return super.onTouchEvent(ev);
	}

	/**
	 * Told when the header is pulled and released.
	 */
	public interface MiniListViewListener {
		void onRefresh();
	}
}
