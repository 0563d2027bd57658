package cn.belrifen.android.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.belrifen.android.R;

/**
 * Ring progress: a filled circle inside a ring. The whole ring is drawn in nextRingColor, the part
 * for the progress (0-100, clockwise from the top) in ringColor, and the target percentage is
 * written in the middle. The setters may be called from any thread.
 */
public class TasksCompletedView extends View {

	private Paint mCirclePaint;
	private Paint mRingPaint;
	private Paint mNextRingPaint;
	private Paint mTextPaint;

	/**
	 * Radius of the inner circle.
	 */
	private float mRadius;
	private float mStrokeWidth;
	private int mCircleColor;
	private int mRingColor;
	private int mNextRingColor;

	/**
	 * Target percentage, written in the middle.
	 */
	private volatile float mCountProgress;
	/**
	 * Percentage the ring shows now.
	 */
	private volatile float mProgress;

	private final RectF mOval = new RectF();

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.TasksCompletedView, 0, 0);
		// getDimension defaults are in pixels: 80 px radius and 10 px stroke when the attributes
		// are absent.
		mRadius = typeArray.getDimension(R.styleable.TasksCompletedView_radius, 80);
		mStrokeWidth = typeArray.getDimension(R.styleable.TasksCompletedView_strokeWidth, 10);
		mCircleColor = typeArray.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE);
		mRingColor = typeArray.getColor(R.styleable.TasksCompletedView_ringColor, Color.BLUE);
		mNextRingColor = typeArray.getColor(R.styleable.TasksCompletedView_nextRingColor, Color.LTGRAY);
		typeArray.recycle();

		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setColor(mCircleColor);
		mCirclePaint.setStyle(Paint.Style.FILL);

		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingPaint.setColor(mRingColor);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);

		mNextRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNextRingPaint.setColor(mNextRingColor);
		mNextRingPaint.setStyle(Paint.Style.STROKE);
		mNextRingPaint.setStrokeWidth(mStrokeWidth);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(mRingColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// Half the radius, for example 40 px with the default radius.
		mTextPaint.setTextSize(mRadius / 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Room for the circle and the ring. With the defaults that is 2 × (80 + 10) = 180 px; ceil
		// keeps a fractional size from clipping the ring.
		int size = (int) Math.ceil(2 * (mRadius + mStrokeWidth));
		// resolveSize lets an exact or at-most spec from the parent override the wanted size.
		setMeasuredDimension(resolveSize(size, widthMeasureSpec),
				resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centred in the actual size, which may differ from the measured one.
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		canvas.drawCircle(centerX, centerY, mRadius, mCirclePaint);

		// A stroke is drawn centred on its path. With the defaults this radius is 85, so the ring
		// covers 80 to 90 and touches the circle.
		float ringRadius = mRadius + mStrokeWidth / 2;
		mOval.set(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius,
				centerY + ringRadius);
		// -90 degrees is the top. The full ring is drawn first so the progress arc lies over it.
		canvas.drawArc(mOval, -90, 360, false, mNextRingPaint);
		// For example, progress 25 gives a 90 degree arc.
		canvas.drawArc(mOval, -90, mProgress / 100 * 360, false, mRingPaint);

		// Rounded to a whole number: 33.5 shows as "34%".
		String text = Math.round(mCountProgress) + "%";
		// ascent is negative. For example, ascent -30 and descent 8 move the baseline 11 px below
		// centerY, which centres the text vertically.
		float textY = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(text, centerX, textY, mTextPaint);
	}

	/**
	 * @param countProgress
	 *            target percentage, written in the middle
	 */
	public void setmCountProgress(float countProgress) {
		mCountProgress = countProgress;
		// postInvalidate rather than invalidate, so the redraw can be requested off the UI thread.
		postInvalidate();
	}

	/**
	 * @param progress
	 *            percentage the ring shows
	 */
	public void setProgress(float progress) {
		mProgress = progress;
		postInvalidate();
	}
}
