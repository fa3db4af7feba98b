/*
 * TextView that reports itself focused at all times and passes on only gains of view or window
 * focus, never losses, so focus-dependent TextView behavior such as marquee scrolling carries on
 * after another view or window takes focus.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ScrollingTextView extends TextView {

    /**
     * Always reports focus so that the text keeps scrolling.
     */
    @Override
    public boolean isFocused(){
        return true;
    }

    /**
     * Only passes on gains of window focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus){
        if(hasWindowFocus){
            // A loss is swallowed here, so the superclass never hears that the window lost focus.
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    /**
     * Only passes on gains of focus.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect){
        if(focused){
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    public ScrollingTextView(Context context){
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
}
