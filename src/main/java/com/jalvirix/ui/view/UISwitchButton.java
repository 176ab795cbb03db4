/*
 * Draws an on/off switch from bitmaps, replacing CheckBox drawing with a track image and a thumb
 * image that slides along it. initBitmaps scales the track to an 82:50 shape and the thumb to a
 * square of the track's height. The checked state decides both the track image and whether the
 * thumb rests at the left or right end. A touch counts either as a tap, which flips the state, or
 * as a drag, which settles toward the side the thumb was left on. AnimationRunnable moves thumbX
 * in steps sent through handler messages every FRAME_DELAY ms; at an end, setCheckedDelayed
 * commits the state and setChecked notifies both listeners.
 */
package com.jalvirix.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalvirix.res.Styleable;
import com.quanliucheng.jxrmyy.R;

public class UISwitchButton extends CheckBox {
    /** Handler Message type */
    private static final int MSG_RUN_ANIMATION = 1000;
    /**
     * Milliseconds between animation steps, also used as the time step in the movement formula.
     */
    public static final int FRAME_DELAY = 16;

    private float bitmapWidth, bitmapHeight;
    private float thumbWidth;
    private float minThumbX, maxThumbX;
    private float thumbX;
    private float downThumbX;
    private Paint paint;
    private RectF bounds;
    /**
     * Holds the switch state here, apart from CheckBox's own state; isChecked and setChecked are
     * overridden to use this field.
     */
    private boolean checked;
    private float downY, downX;
    private int pressTimeout;
    private int touchSlop;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private CompoundButton.OnCheckedChangeListener widgetCheckedChangeListener;
    private ClickRunnable clickRunnable;
    private final int ALPHA_ENABLED = 255;
    /**
     * 255 when enabled and 85 (255/3) when disabled, applied to the whole switch in onDraw.
     */
    private int alpha = ALPHA_ENABLED;
    /**
     * Set during a drag: true when the thumb has passed the middle of its travel. It is read on
     * release.
     */
    private boolean pendingCheck;

    /**
     * 动画移动的速度，单位是像素/秒
     */
    private float animSpeed;
    /**
     * Animation speed in pixels per second: 350 dp scaled by screen density.
     */
    private float animationDistance;
    /**
     * 默认移动速度, 单位dp/秒
     */
    private final float animDistanceDp = 350;
    private float animPosition;
    private boolean animating;
    private Bitmap bitmapOn, bitmapOff, thumbNormal, thumbPressed, thumbCurrent, background;
    /**
     * True while listeners are being notified. A listener that calls setChecked still changes the
     * state, but no nested round of notifications starts.
     */
    private boolean broadcasting;
    private final int DEFAULT_WIDTH = 82;
    private final int DEFAULT_HEIGHT = 50;
    /**
     * Runs the Runnable carried by each MSG_RUN_ANIMATION message. postRunnable sends these
     * messages, which gives the animation its frame delay.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_RUN_ANIMATION:
                    if (msg.obj != null) {
                        ((Runnable) msg.obj).run();
                    }
                    break;
            }
        }
    };


    public UISwitchButton(Context context) {
        this(context, null);
    }

    public UISwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public UISwitchButton(Context context, AttributeSet attrs, int drawable) {
        super(context, attrs, drawable);
        initBitmaps(context, attrs);
    }

    private void initBitmaps(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        // Starts checked, so a new switch shows the on track with the thumb at the right.
        checked = true;
        Resources resouce = context.getResources();
        int bgwidth = DEFAULT_WIDTH, bgheight = DEFAULT_HEIGHT;
        TypedArray array = context.obtainStyledAttributes(attrs, Styleable.SwitchButton);
        bgwidth = array.getDimensionPixelSize(0, 0);
        bgheight = array.getDimensionPixelSize(1, 0);
        array.recycle();
        // A missing or non-positive size falls back to 82x50; otherwise the longer side is cut to
        // keep the 82:50 shape. For example 200x50 becomes (int)(50*1.64)=82 wide, and 82x100
        // becomes (int)(82/1.64)=50 high.
        if (bgwidth <= 0 || bgheight <= 0) {
            bgwidth = DEFAULT_WIDTH;
            bgheight = DEFAULT_HEIGHT;
        } else if (((float) bgwidth) / bgheight > (float) DEFAULT_WIDTH / DEFAULT_HEIGHT) {
            bgwidth = (int) (bgheight * ((float) DEFAULT_WIDTH / DEFAULT_HEIGHT));
        } else if (((float) bgwidth) / bgheight < (float) DEFAULT_WIDTH / DEFAULT_HEIGHT) {
            bgheight = (int) (bgwidth / ((float) DEFAULT_WIDTH / DEFAULT_HEIGHT));
        }
        // A tap must end within the pressed-state duration plus the tap timeout.
        pressTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        bitmapOn = BitmapFactory.decodeResource(resouce,R.drawable.switch_btn_bg_green);
        bitmapOff = BitmapFactory.decodeResource(resouce, R.drawable.switch_btn_bg_white);
        thumbNormal = BitmapFactory.decodeResource(resouce, R.drawable.switch_btn_normal);
        thumbPressed = BitmapFactory.decodeResource(resouce, R.drawable.switch_btn_pressed);
        bitmapOn = Bitmap.createScaledBitmap(bitmapOn, bgwidth, bgheight, true);
        bitmapOff = Bitmap.createScaledBitmap(bitmapOff, bgwidth, bgheight, true);
        // The thumbs are squares with the track's height, so the thumb spans the track vertically.
        thumbNormal = Bitmap.createScaledBitmap(thumbNormal, bgheight, bgheight, true);
        thumbPressed = Bitmap.createScaledBitmap(thumbPressed, bgheight, bgheight, true);

        thumbCurrent = thumbNormal;
        background = checked ? bitmapOn : bitmapOff;

        bitmapWidth = bitmapOn.getWidth();
        bitmapHeight = bitmapOn.getHeight();
        thumbWidth = thumbNormal.getWidth();
        minThumbX = 0;
        // For the default 82x50 track with a 50-wide thumb, the thumb travels from 0 to 32.
        maxThumbX = bitmapWidth - thumbWidth;
        thumbX = checked ? maxThumbX : minThumbX;
        float density = resouce.getDisplayMetrics().density;
        // With a density of 2.0 this gives (int)(700+0.5)=700 pixels per second.
        animationDistance = (int) (animDistanceDp * density + 0.5f);// 每秒350dp的速度

        bounds = new RectF(0, 0, bitmapWidth, bitmapHeight);
    }

    /**
     * Dims the switch when it is disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.alpha = enabled ? ALPHA_ENABLED : ALPHA_ENABLED / 3;
        super.setEnabled(enabled);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Applies the state 10 ms later through the view's message queue, not within the current call.
     */
    private void setCheckedDelayed(final boolean checked) {
        UISwitchButton.this.postDelayed(new Runnable() {
            @Override
            public void run() {
                setChecked(checked);
            }
        }, 10);
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the state the switch already has returns early, with no redraw and no listener
        // calls.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        // Snaps the thumb to the end matching the new state, overriding any animated position.
        thumbX = checked ? maxThumbX : minThumbX;
        background = checked ? bitmapOn : bitmapOff;
        invalidate();

        if (!broadcasting) {
            broadcasting = true;
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(UISwitchButton.this, this.checked);
            }
            if (widgetCheckedChangeListener != null) {
                widgetCheckedChangeListener.onCheckedChanged(UISwitchButton.this, this.checked);
            }
            broadcasting = false;
        }
    }

    /**
     * Register a callback to be invoked when the checked state of this button changes.
     *
     * @param listener the callback to call on checked state change
     */
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    /**
     * for checkbox widget to register listener.
     */
    void setOnCheckedChangeWidgetListener(CompoundButton.OnCheckedChangeListener listener) {
        // Kept apart from the public listener and called after it in setChecked.
        widgetCheckedChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        final float xd = Math.abs(x - downX);
        final float yd = Math.abs(y - downY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                final ViewParent parent = getParent();
                if (parent != null) {
                    // Stops parents such as scroll containers from taking over the gesture while
                    // the switch is dragged.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                downX = x;
                downY = y;
                thumbCurrent = thumbPressed;
                // The drag starts from the resting end for the current state, not from a
                // mid-animation position.
                downThumbX = checked ? maxThumbX : minThumbX;
                break;
            case MotionEvent.ACTION_MOVE:
                final long delta = event.getEventTime() - event.getDownTime();
                // The thumb follows the finger's horizontal offset from the down point and is
                // clamped to the track.
                thumbX = downThumbX + event.getX() - downX;
                if (thumbX >= maxThumbX) {
                    thumbX = maxThumbX;
                }
                if (thumbX <= minThumbX) {
                    thumbX = minThumbX;
                }
                // The threshold is half the thumb's travel. For the 82x50 default it is 41-25=16,
                // so a thumb left past 16 px settles on.
                pendingCheck = thumbX > (bitmapWidth / 2f - thumbWidth / 2f);
                break;
            case MotionEvent.ACTION_UP:
                thumbCurrent = thumbNormal;
                final long time = event.getEventTime() - event.getDownTime();
                // Movement under the touch slop on both axes, with a short press, counts as a tap.
                if (yd < touchSlop && xd < touchSlop && time < pressTimeout) {
                    if (clickRunnable == null) {
                        clickRunnable = new ClickRunnable();
                    }
                    // The click is posted so that it runs after this event; if posting fails, it
                    // runs at once.
                    if (!post(clickRunnable)) {
                        performClick();
                    }
                } else {
                    // Otherwise the thumb animates toward the side chosen during the drag.
                    animateToggle(pendingCheck);
                }
                break;
        }
        invalidate();
        // A disabled switch reports the event as unhandled, although the code above has already
        // run.
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        // A click never flips the state directly: it starts the animation, and the state changes
        // when the animation ends.
        animateToggle(!checked);
        return true;
    }

    private class ClickRunnable implements Runnable {
        @Override
        public void run() {
            performClick();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layer alpha dims the track and thumb together when the switch is disabled.
        canvas.saveLayerAlpha(bounds, alpha, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(background, 0, 0, paint);
        canvas.drawBitmap(thumbCurrent, thumbX, 0, paint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is fixed by the bitmaps; the measure specs are ignored.
        setMeasuredDimension((int) bitmapWidth, (int) bitmapHeight);
    }

    private final class AnimationRunnable implements Runnable {
        @Override
        public void run() {
            // Stops rescheduling itself as soon as stepAnimation clears animating.
            if (UISwitchButton.this.animating) {
                UISwitchButton.this.stepAnimation();
                postRunnable(this);
            }
        }
    }

    private void animateToggle(boolean checked) {
        animating = true;
        // A positive speed moves the thumb right toward on; a negative speed moves it left toward
        // off.
        animSpeed = checked ? animationDistance : -animationDistance;
        animPosition = thumbX;
        // The first step runs at once on the calling thread; later steps are posted.
        new AnimationRunnable().run();
    }

    private void stopAnimation() {
        animating = false;
    }

    private void stepAnimation() {
        // Each step moves speed*16/1000 px. At 700 px/s that is 11.2 px per frame, so the default
        // 32 px of travel takes three frames.
        animPosition += animSpeed * FRAME_DELAY / 1000;
        // Reaching or passing either end clamps the thumb to it, stops the animation and commits
        // the state for that end.
        if (animPosition <= minThumbX) {
            stopAnimation();
            animPosition = minThumbX;
            setCheckedDelayed(false);
        } else if (animPosition >= maxThumbX) {
            stopAnimation();
            animPosition = maxThumbX;
            setCheckedDelayed(true);
        }
        thumbX = animPosition;
        invalidate();
    }


    
    public void postRunnable(Runnable runnable) {
        Message msg = new Message();
        msg.what = MSG_RUN_ANIMATION;
        msg.obj = runnable;
        // Sends a new Message on this class's handler, delayed by FRAME_DELAY.
        handler.sendMessageDelayed(msg, FRAME_DELAY);
    }
}
