/*
 * A Runnable posted on a main-looper Handler advances one page with animation and reposts itself
 * every INTERVAL ms. Attaching to a window starts this chain and detaching cancels it.
 */
package tr.brirovex.istanbul.galliard.extras;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that turns to the next page every few seconds while it is on screen, and stops on
 * the last page.
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Delay in milliseconds between page turns: 5000 ms is 5 s.
     */
    private static final long INTERVAL = 5000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // With count 3, the pages go 0 to 1 to 2, and then 2 < 2 fails, so nothing is
            // reposted; a null adapter also ends the chain.
            if (getAdapter() != null && getCurrentItem() < getAdapter().getCount() - 1) {
                setCurrentItem(getCurrentItem() + 1, true);
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first leaves at most one pending turn, so re-attaching does not double the
        // turning speed.
        handler.removeCallbacks(next);
        handler.postDelayed(next, INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
