package com.telbevex.amsapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text scrolls upwards in a loop, like a vertical marquee. The speed is the
 * delay in milliseconds between one-pixel steps, so a smaller value scrolls faster.
 */
public class CustomVMarqueeTextView extends TextView {

    private int marqueeSpeed = 50;
    private boolean isRunning = false;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            int y = getScrollY() + 1;
            // once the last line has left the top, start again from below the bottom edge
            if (y > getLineCount() * getLineHeight()) {
                y = -getHeight();
            }
            scrollTo(0, y);
            postDelayed(this, marqueeSpeed);
        }
    };

    public CustomVMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMarqueeSpeed(int speed) {
        marqueeSpeed = speed;
    }

    public void startMarquee() {
        if (!isRunning) {
            isRunning = true;
            postDelayed(scrollStep, marqueeSpeed);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(scrollStep);
        isRunning = false;
        super.onDetachedFromWindow();
    }
}
