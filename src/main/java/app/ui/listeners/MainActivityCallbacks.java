/*
 * Holds the main activity's callbacks, and the constructor's mode decides what an activity result
 * means. Mode 2 passes chosen files back to the WebView file input, mode 3 calls onResultAccepted
 * on success, and any other mode hides the make-default menu item once the app is the default SMS
 * app. As a LiveData observer, it copies a Boolean service state into the activity's flag, the
 * service button icon and the PREF_SERVICE_RUNNING preference.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Observer;

import com.mibeto.sms.R;
import com.mibeto.sms.ui.MainActivity;

import androidx.core.content.ContextCompat;

import events.ValueListener;

import helpers.AppHelper;

public final class MainActivityCallbacks implements Observer, ValueListener, ActivityResultCallback
{
    public final MainActivity activity;
    public final int mode;

    public MainActivityCallbacks(final MainActivity activity, final int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(final Object result)
    {
        final int mode = this.mode;
        final MainActivity activity = this.activity;
        final ActivityResult outputFileResults = (ActivityResult) result;
        switch(mode)
        {
            case 2:
            {
                // FileChooserClient sets this callback before the chooser opens; when it is null,
                // the result is ignored.
                if(activity.filePathCallback != null)
                {
                    if(outputFileResults.getResultCode() == Activity.RESULT_OK && outputFileResults.getData() != null)
                    {
                        final Uri[] results = WebChromeClient.FileChooserParams.parseResult(outputFileResults.getResultCode(), outputFileResults.getData());
                        activity.filePathCallback.onReceiveValue(results);
                    }
                    else
                    {
                        // A cancelled or empty result still calls back with null, so the page's
                        // file input is released.
                        activity.filePathCallback.onReceiveValue(null);
                    }
                    // Clearing the callback means one chooser result is never delivered twice.
                    activity.filePathCallback = null;
                }
                return;
            }
            case 3:
            {
                if(outputFileResults.getResultCode() == Activity.RESULT_OK)
                {
                    activity.onResultAccepted();
                }
                return;
            }
            default:
            {
                if(outputFileResults.getResultCode() == Activity.RESULT_OK)
                {
                    // The item is hidden only when AppHelper confirms the default status, not on
                    // RESULT_OK alone.
                    if(AppHelper.isDefaultSmsApp(activity))
                    {
                        activity.navigationView.getMenu().findItem(R.id.nav_make_default).setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    public final void onChanged(final Object value)
    {
        final Boolean isSendServiceEnabled = (Boolean) value;
        final MainActivity activity = this.activity;
        // A null value is ignored and leaves all state unchanged.
        if(isSendServiceEnabled != null)
        {
            activity.serviceRunning = isSendServiceEnabled;
            if(isSendServiceEnabled)
            {
                activity.serviceButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_lock_power_off));
            }
            else
            {
                activity.serviceButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_play));
            }
            boolean sendServiceEnabled = activity.preferences.getBoolean("PREF_SERVICE_RUNNING", false);
            // The preference is written only when it differs from the observed state, so repeated
            // equal values cause no writes.
            if(sendServiceEnabled != isSendServiceEnabled)
            {
                final SharedPreferences.Editor editor = activity.preferences.edit();
                editor.putBoolean("PREF_SERVICE_RUNNING", isSendServiceEnabled);
                editor.apply();
            }
        }
    }
}
