/*
 * RelativeLayout that paints an optional drawable, read from the insetForeground attribute, over
 * the strips along its edges described by the system window insets. Drawing starts disabled;
 * fitSystemWindows stores a copy of the insets, enables drawing when a drawable is present and
 * posts an invalidate, after which draw() paints the children and then the top, bottom, left and
 * right strips.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;

    private Rect insets;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, /*defStyle*/0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, so this layout shares the insetForeground
        // attribute with the frame variant.
        TypedArray attributes = context.obtainStyledAttributes(
                                            attrs, R.styleable.ScrimInsetsFrameLayout,
                                            defStyle, 0);
        if (attributes == null)
            return;

        scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributes.recycle();

        // Drawing is left off until insets exist, since nothing would be painted before then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            int savePoint = canvas.save();
            // Offsetting by the current scroll position keeps the strips fixed to the visible
            // edges as content scrolls; restoreToCount removes the offset afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top 'bar'
            scrimBounds.set(0, 0, width, insets.top);
            // Given width 1080, height 2340 and insets top 80, bottom 0, left 0, right 0, only the
            // top strip (0,0,1080,80) has area: the bottom strip (0,2340,1080,2340) and both side
            // strips are empty, and side strips never overlap the top or bottom ones.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom 'bar'
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left 'bar'
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right 'bar'
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(savePoint);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Consuming the insets by returning true stops them from being passed to the children.
        return true; // Consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering as callback lets the drawable request redraws of this view; the link is
        // dropped on detach.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
