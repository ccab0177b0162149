/*
 * Once the WebView's cookie work finishes, restores the session cookies kept on the activity and
 * adds a DEVICE_ID cookie for the server's origin. It then opens the dashboard and switches the
 * screen to the logged-in state: the dashboard item is checked, the drawer is unlocked and the
 * options menu is rebuilt.
 */
package app.ui.listeners;

import android.net.Uri;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mibeto.sms.R;
import com.mibeto.sms.ui.MainActivity;

import java.util.Iterator;

public final class CookieSyncCallback implements ValueCallback
{
    public final MainRequestCallback requestCallback;
    public final CookieManager cookieManager;
    public final Menu menu;

    public CookieSyncCallback(final MainRequestCallback requestCallback, final CookieManager manager, final Menu menu)
    {
        this.requestCallback = requestCallback;
        this.cookieManager = manager;
        this.menu = menu;
    }

    @Override
    public final void onReceiveValue(final Object value)
    {
        final MainActivity activity = this.requestCallback.activity;
        final Uri uri = Uri.parse(activity.serverUrl);
        final String url = uri.getScheme() + "://" + uri.getHost();
        final CookieManager manager = this.cookieManager;
        final Iterator<String> i = activity.cookies.iterator();
        while(i.hasNext())
        {
            manager.setCookie(url, i.next());
        }
        manager.setCookie(url, "DEVICE_ID=" + activity.deviceId);

        // Load Dashboard after resend cookies to webView
        activity.webView.loadUrl(activity.serverUrl + "dashboard.php");
        // The URL loaded just above appends dashboard.php directly to serverUrl, so serverUrl must
        // end with a slash.
        menu.findItem(R.id.nav_dashboard).setChecked(true);
        // Unlock the navigation drawer
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // loggedIn is set before invalidateOptionsMenu so that menu callbacks run afterwards see
        // the new value.
        activity.loggedIn = true;
        activity.invalidateOptionsMenu();
    }
}
