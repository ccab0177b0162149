/*
 * Answers a WebView file input by storing the page's callback on the activity and launching a
 * chooser. The chosen result reaches the page later through that stored callback.
 */
package app.ui.listeners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.mibeto.sms.R;
import com.mibeto.sms.ui.MainActivity;

public final class FileChooserClient extends WebChromeClient
{
    public final MainActivity activity;

    public FileChooserClient(final MainActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onShowFileChooser(final WebView webView, final ValueCallback filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams)
    {
        final MainActivity activity = this.activity;
        activity.filePathCallback = filePathCallback;
        final Intent intent = fileChooserParams.createIntent();
        // Replaces the accept types sent by the page, so every file type is offered.
        intent.setType("*/*");
        try
        {
            activity.fileChooserLauncher.launch(intent);
        }
        catch(final ActivityNotFoundException e)
        {
            // The callback is cleared and false is returned, which tells WebView that this
            // callback will not be called.
            activity.filePathCallback = null;
            activity.showError(activity.getString(R.string.error_no_application_found));
            return false;
        }
        return true;
    }
}
