/*
 * Continues the session start after a successful sign-in. It verifies the licence from the login
 * payload, then fetches the latest app version into the activity, and posts all UI work to the
 * handler. A network failure is posted as a DispatchRunnable with code 13 for the request
 * callback. Any other failure shows the exception's message as a status with no retry button. On
 * success, the handler thread applies the user's language, clears cookies through
 * CookieSyncCallback and runs the update check.
 */
package app.ui.listeners;

import android.os.Handler;
import android.webkit.CookieManager;

import com.mibeto.sms.models.ApiResponse;
import com.mibeto.sms.models.AppLocale;
import com.mibeto.sms.models.DispatchRunnable;
import com.mibeto.sms.models.License;
import com.mibeto.sms.models.LicenseData;
import com.mibeto.sms.ui.MainActivity;

import helpers.AppHelper;

import java.io.IOException;

/**
 * Runs after the device signed in: checks the licence, fetches the latest app version and the
 * user's language, then on the handler's thread loads the dashboard with the session cookies.
 */
public final class SessionStartTask implements Runnable
{
    public final MainRequestCallback requestCallback;
    public final Handler handler;
    public final ApiResponse payload;

    public SessionStartTask(final MainRequestCallback requestCallback, final Handler handler, final ApiResponse payload)
    {
        this.requestCallback = requestCallback;
        this.handler = handler;
        this.payload = payload;
    }

    @Override
    public final void run()
    {
        final MainActivity activity = this.requestCallback.activity;
        final LicenseData data = this.payload.getData();
        try
        {
            License.verifyLicense(activity, data.getPurchaseCode(), activity.serverUrl);
            // latestVersion must be set before checkForUpdate runs in the posted block, because it
            // reads this field; a null body leaves it null and no update is offered.
            activity.latestVersion = AppHelper.getApiService(activity.serverUrl).getLatestVersion().execute().body();
        }
        catch(final IOException e)
        {
            this.handler.post(new DispatchRunnable(this.requestCallback, 13, e));
            return;
        }
        catch(final Exception e)
        {
            // A refused or unverifiable licence leaves the dashboard closed.
            this.handler.post(() -> MainActivity.showStatus(activity, false, e.getMessage()));
            return;
        }
        // The locale is resolved here, before posting, and captured by the lambda; a missing user
        // or language leaves the current locale unchanged.
        final AppLocale locale = data.getUser() != null && data.getUser().getLanguage() != null
                ? AppLocale.fromDisplayName(data.getUser().getLanguage()) : null;
        this.handler.post(() ->
        {
            if(locale != null)
            {
                locale.apply();
            }
            final CookieManager manager = CookieManager.getInstance();
            manager.removeAllCookies(new CookieSyncCallback(this.requestCallback, manager, activity.navigationView.getMenu()));
            activity.checkForUpdate();
        });
    }
}
