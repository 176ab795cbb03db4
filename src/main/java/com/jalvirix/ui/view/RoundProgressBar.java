package com.jalvirix.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0-100), the percentage written in
 * the middle.
 */
public class RoundProgressBar extends View {

    private static final int MAX = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * synchronized with getProgress so any thread may set it; postInvalidate asks for the redraw
     * on the UI thread. Values are clamped to 0..100.
     */
    public synchronized void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // 200x200 view: cx = cy = 100, ring 12.5, radius 87.5. The stroke is centred on the
        // radius, so its outer edge at 93.75 stays inside the view.
        float ringWidth = Math.min(cx, cy) / 8f;
        float radius = Math.min(cx, cy) - ringWidth;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(0x55FFFFFF);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(0xFF2DB7A4);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // -90 degrees is the top; the sweep scales with progress, so 25 gives 90 degrees, a
        // quarter turn clockwise.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(radius / 2f);
        String text = progress + "%";
        // Centred horizontally by the measured width; adding a third of the text size drops the
        // baseline so the digits sit roughly on the centre line.
        canvas.drawText(text, cx - paint.measureText(text) / 2f, cy + paint.getTextSize() / 3f, paint);
    }
}
