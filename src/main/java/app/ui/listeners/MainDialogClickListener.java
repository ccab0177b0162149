/*
 * Acts on a dialog button according to the mode fixed at construction, whichever button was
 * pressed. Mode 0 downloads the update, 1 asks to become the default SMS app, 2 skips the latest
 * version, 3 wipes stored messages, 4 logs out, 5 calls onConfirmed, and any other mode turns off
 * the default-app check. Mode 4 enqueues the logout with a MainRequestCallback in mode 0, which
 * ends the progress display and then opens the login screen or reports the error.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.util.Log;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mibeto.sms.R;
import com.mibeto.sms.ui.MainActivity;

import io.objectbox.BoxStore;

import helpers.AppHelper;

import retrofit2.Call;

public final class MainDialogClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final int mode;

    public MainDialogClickListener(final MainActivity activity, final int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        final int mode = this.mode;
        final MainActivity activity = this.activity;
        switch(mode)
        {
            case 0:
            {
                activity.downloadUpdate();
                return;
            }
            case 1:
            {
                MainActivity.requestDefaultSmsApp(activity);
                return;
            }
            case 2:
            {
                final SharedPreferences.Editor editor = activity.preferences.edit();
                // latestVersion must already be set when this dialog is clicked, since its version
                // code is read here.
                editor.putLong("PREF_SKIP_VERSION_CODE", activity.latestVersion.getVersionCode());
                editor.apply();
                return;
            }
            case 3:
            {
                // Clear the local database and, as default SMS app, the system messages
                BoxStore.nativeDropAllData(AppHelper.getBoxStore(activity).getNativeStore());
                // Only the default SMS app may delete from the system SMS provider, so the
                // deletion is tried just in that case. A failure is logged and the toast still
                // appears.
                if(AppHelper.isDefaultSmsApp(activity))
                {
                    try
                    {
                        activity.getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);
                    }
                    catch(final Exception e)
                    {
                        Log.e("MainActivity", "clearDb: ", e);
                    }
                }
                Toast.makeText(activity, R.string.toast_message_db_cleared, Toast.LENGTH_SHORT).show();
                return;
            }
            case 4:
            {
                // The logged-out state is set first and the pending call is cancelled. Its failure
                // is then not reported, because MainRequestCallback ignores failures of cancelled
                // calls outside mode 0.
                activity.loggedIn = false;
                activity.invalidateOptionsMenu();
                final Call call = activity.pendingCall;
                if(call != null)
                {
                    call.cancel();
                }
                activity.webView.stopLoading();
                // The drawer stays locked closed until CookieSyncCallback unlocks it after a new
                // login.
                activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                activity.showProgress(true);
                AppHelper.getApiService(activity.serverUrl).logout(AppHelper.getDeviceId(activity.getApplicationContext()), activity.apiKey).enqueue(new MainRequestCallback(activity, 0));
                return;
            }
            case 5:
            {
                activity.onConfirmed();
                return;
            }
            default:
            {
                final SharedPreferences.Editor editor = activity.preferences.edit();
                editor.putBoolean("PREF_CHECK_DEFAULT_APP", false);
                editor.apply();
            }
        }
    }
}
