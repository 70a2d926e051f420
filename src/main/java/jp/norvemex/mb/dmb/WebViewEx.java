/*
 * WebView that reports how far it is scrolled as a fraction of its content height and can restore
 * such a fraction later. scheduleScrollRatio stores the ratio and posts ContactLoader kind 3 on
 * the main thread after 100 ms. That task converts the ratio back to pixels, scrolls, and clears
 * the stored ratio.
 */
package jp.norvemex.mb.dmb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewEx extends WebView {
    private Handler handler;
    float pendingScrollRatio;

    public WebViewEx(Context context, AttributeSet attrs) {
        super( context, attrs );
        handler = new Handler( Looper.getMainLooper() );
        pendingScrollRatio = 0;
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );
        handler = new Handler( Looper.getMainLooper() );
        pendingScrollRatio = 0;
    }

    public final float getScrollRatio() {
        final float scale = getResources().getDisplayMetrics().density;
        float contentHeight = getContentHeight() * scale;
        // getContentHeight is in CSS pixels and getScrollY in screen pixels, so the height is
        // scaled by density first. For example, scrollY 600, content 1000 and density 2.0 give
        // 0.3. A content height of 0 makes this float division return NaN or infinity.
        return getScrollY() / contentHeight;
    }

    public final void scheduleScrollRatio( float ratio ) {

        pendingScrollRatio = ratio;

        // Clearing pending callbacks means only the last of several quick calls actually scrolls.
        handler.removeCallbacksAndMessages( null );
        handler.postDelayed( new ContactLoader( 3, this ), 100 );
    }

}
