/*
 * Draws and drives a SeekBar standing on end, with progress 0 at the bottom and the maximum at the
 * top. Measurement and size changes pass width and height to SeekBar swapped. onDraw rotates the
 * canvas to paint the track, a dot per step and the thumb along the view's height, then draws
 * optional labels upright. Touches are handled here: the vertical position is snapped to a whole
 * step and reported to a listener held by this class.
 */
package jp.co.norlanix.anywherecastapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    private String[] labels;
    /**
     * When true, the track drawing stops at the position of max - 1 instead of running to the far
     * end.
     */
    private boolean bProgressIndependence;
    private OnSeekBarChangeListener onChangeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // The listener is kept here and not passed to SeekBar, so only this class's touch code
        // calls it.
        onChangeListener = listener;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public void setProgressDrawIndependence(boolean b) {
        bProgressIndependence = b;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // SeekBar lays out its track horizontally, so it receives the height as its width and the
        // width as its height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    /**
     * EXACTLY keeps the spec size, AT_MOST takes the smaller of size and the spec, and UNSPECIFIED
     * takes size. With AT_MOST 500 and a size of 300, the result is 300.
     */
    private int measureAdjuster(int measureSpec, int size) {
        int mode = MeasureSpec.getMode(measureSpec);
        int wantedSize = MeasureSpec.getSize(measureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            if (mode == MeasureSpec.AT_MOST) {
                wantedSize = Math.min(size, wantedSize);
            } else {
                wantedSize = size;
            }
        }
        return wantedSize;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with swapped specs, then sized by the spec modes around the seekbar dimens.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(measureAdjuster(widthMeasureSpec, getResources().getDimensionPixelSize(R.dimen.seekbar_width)),
                measureAdjuster(heightMeasureSpec, getResources().getDimensionPixelSize(R.dimen.seekbar_height)));
    }

    /**
     * Maps progress linearly from the start padding to the height minus the end padding. With
     * height 400, paddings of 20 and max 4, progress 2 gives 20 + 360 * 0.5 = 200.
     */
    private int calcProgressPos(int progress) {
        // Position along the bar for the given progress.
        final int left0 = getPaddingStart();
        final int right0 = getHeight() - getPaddingEnd();
        final float progressRate = (float)progress / (float)getMax();
        final int progressPos = (int)((right0 - left0) * progressRate + left0);
        return progressPos;
    }

    private int calcSeparatorPos(int separatorWidth, int progress) {
        // Position along the bar for a separator of the given width.
        final int left0 = getPaddingStart();
        // The separator width is taken off the far end so that a separator at max still ends
        // inside the padding.
        final int right0 = getHeight() - getPaddingEnd() - separatorWidth;
        final float progressRate = (float)progress / (float)getMax();
        final int progressPos = (int)((right0 - left0) * progressRate + left0);
        return progressPos;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After this rotation and translation, a drawn x of p lands at view y = height - p, so
        // larger progress is drawn higher. The drawn y axis then runs across the view's width.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);

        // Calculates the progress bar size.
        final Rect progressBarRect = new Rect();
        progressBarRect.left = getPaddingStart();
        progressBarRect.top = getPaddingTop();
        progressBarRect.right = getHeight() - getPaddingEnd();
        progressBarRect.bottom = getWidth() - getPaddingBottom();
        if (bProgressIndependence) {
            progressBarRect.right = calcProgressPos(getMax() - 1);
        }

        // Define the base point of the draw.
        final int crossAxisCenter = (int)getPivotX();
        final int mainAxisCenter = (int) getPivotY();

        // Position of the current progress.
        final int progressPos = calcProgressPos(getProgress());

        // Draw the line of bar.
        Drawable bar = getProgressDrawable();
        bar.setBounds(progressBarRect);
        getProgressDrawable().draw(canvas);

        // Draw separator circles.
        Paint circlePaint = new Paint();
        circlePaint.setColor(ContextCompat.getColor(getContext(), R.color.seekbar_separator));
        final int sepWidth = getResources().getDimensionPixelSize(R.dimen.seekbar_separator_width);
        final int sepHeight = getResources().getDimensionPixelSize(R.dimen.seekbar_separator_height);
        for (int i = 0; i <= getMax(); i++) {
            final int sepX = calcProgressPos(i);
            final int sepY = crossAxisCenter;
            canvas.drawCircle(sepX, sepY, sepWidth, circlePaint);
        }

        // Draw the thumb.
        final int thumbPos = progressPos - getThumbOffset();
        final Drawable thumb = getThumb();
        final int thumbW = thumb.getIntrinsicWidth();
        final int thumbH = thumb.getIntrinsicHeight();
        final Rect thumbRect = new Rect(thumbPos, crossAxisCenter - thumbH / 2, thumbPos + thumbW, crossAxisCenter + thumbH / 2);
        thumb.setBounds(thumbRect);
        thumb.draw(canvas);

        // Restore the canvas.
        canvas.translate(getHeight(), 0);
        canvas.rotate(90);

        // Draw labels.
        if (labels != null && labels.length == getMax() + 1) {
            // Labels are drawn only when there is exactly one per step, from 0 to max.
            Paint labelPaint = new Paint();
            labelPaint.setTypeface(AppManager.getDefaultCustomFont());
            labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.seekbar_label_text_size));
            labelPaint.setAntiAlias(true);
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            labelPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
            for (int i = 0; i <= getMax(); i++) {
                // Draw left axis labels.
                final int sepX = crossAxisCenter - thumbH / 2;
                // When the start and end paddings are equal, this y matches the height minus the
                // drawn position of step i, so label i sits beside step i. Adding half the text
                // size moves the baseline down to centre the text, which is right-aligned just
                // left of the thumb.
                final int sepY = calcProgressPos(getMax() - i) + (int)labelPaint.getTextSize() / 2;
                canvas.drawText(labels[i], sepX, sepY, labelPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed only while the bar is enabled; a disabled bar returns false.
        boolean result = false;

        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (onChangeListener != null) {
                        onChangeListener.onStartTrackingTouch(this);
                    }
                    setSelected(true);
                    setPressed(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Progress is reported only when the touch moves onto a different step.
                    if (updateProgress(event) && onChangeListener != null) {
                        onChangeListener.onProgressChanged(this, getProgress(), true);
                    }
                    setSelected(true);
                    setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    if (onChangeListener != null) {
                        onChangeListener.onStopTrackingTouch(this);
                    }
                    setSelected(false);
                    setPressed(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel is passed to SeekBar, and the listener gets no stop-tracking call.
                    super.onTouchEvent(event);
                    setSelected(false);
                    setPressed(false);
                    break;
            }
            result = true;
        }
        return result;
    }

    private boolean updateProgress(MotionEvent ev) {
        boolean b = false;
        // Splits the track into max + 1 equal parts counted from the top. With height 400,
        // paddings of 20 and max 4, each part is 72. A touch at y 100 gives part 1 and progress 3.
        // A touch at y 390 gives part 5, clamped to 4, so progress 0. A touch above the padding
        // truncates to part 0 and gives max.
        int progressLength = getHeight() - getPaddingEnd() - getPaddingStart();
        int partLength = progressLength / (getMax() + 1);
        int progress = (int)((ev.getY() - getPaddingEnd()) / partLength);
        progress = getMax() - Math.min(progress, getMax());
        if (progress != getProgress()) {
            setProgress(progress);
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            b = true;
        }
        return b;
    }
}
