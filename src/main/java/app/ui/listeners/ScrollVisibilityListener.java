package app.ui.listeners;

import android.view.ViewTreeObserver;

import com.mibeto.sms.ui.MainActivity;

public final class ScrollVisibilityListener implements ViewTreeObserver.OnScrollChangedListener
{
    public final MainActivity activity;

    public ScrollVisibilityListener(final MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onScrollChanged()
    {
        final MainActivity activity = this.activity;
        final int yOffset = activity.webView.getScrollY();
        final boolean isAtTheTop = yOffset == 0;
        // Pull-to-refresh is enabled only at the top of the WebView, so swiping down inside the
        // page scrolls it. Disabling is skipped while a refresh is running.
        if(isAtTheTop)
        {
            activity.swipeRefreshLayout.setEnabled(true);
        }
        else
        {
            if(!activity.swipeRefreshLayout.isRefreshing())
            {
                activity.swipeRefreshLayout.setEnabled(false);
            }
        }
    }
}
