/*
 * A WebView that reports scroll changes and horizontal swipes to one listener and carries a
 * free-form string tag. Swipes are judged only from the down and up points of a gesture. Every
 * touch is still passed on to the WebView's own handling.
 */
package com.milevia.cityparking.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MyWebView extends WebView {

    /**
     * 水平滑动超过该距离(dp)才算左右滑
     */
    private static final int SLIDE_DISTANCE_DP = 80;

    public interface OnScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onSlideToRight();

        void onSlideToLeft();
    }

    /**
     * An arbitrary label for callers to tell web views apart; this class never reads it.
     */
    private String webTag;
    private OnScrollChangeListener onScrollChangeListener;
    private float downX, downY;

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getWebTag() {
        return webTag;
    }

    public void setWebTag(String webTag) {
        this.webTag = webTag;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener = onScrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangeListener != null) onScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The down point is kept so it can be compared when the finger lifts.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && onScrollChangeListener != null) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // A swipe must cover more than 80 dp and more than twice its vertical travel. At
            // density 2, dx 200 with dy 90 passes (200 > 160 and 200 > 180), while dx -200 with dy
            // 120 fails.
            if (Math.abs(dx) > SLIDE_DISTANCE_DP * getResources().getDisplayMetrics().density && Math.abs(dx) > 2 * Math.abs(dy)) {
                if (dx > 0) {
                    onScrollChangeListener.onSlideToRight();
                } else {
                    onScrollChangeListener.onSlideToLeft();
                }
            }
        }
        // The WebView's own result is returned unchanged, so swipe detection never consumes
        // events.
        return super.onTouchEvent(event);
    }
}
