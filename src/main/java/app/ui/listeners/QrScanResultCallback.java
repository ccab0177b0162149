/*
 * Turns a scanned login QR code into credentials. The contents must be a JSON object with a server
 * that matches the web URL pattern and a 40-character key. The server is then either adopted as
 * serverUrl or must match the current one, after which the key is stored and submitLogin runs.
 * Each failed check throws, so a single catch shows one incorrect-code error.
 */
package app.ui.listeners;

import android.text.TextUtils;
import android.util.Patterns;

import androidx.activity.result.ActivityResultCallback;

import com.mibeto.sms.R;
import com.mibeto.sms.ui.LoginActivity;

import java.util.Objects;

import org.json.JSONObject;

import com.journeyapps.barcodescanner.ScanIntentResult;

public final class QrScanResultCallback implements ActivityResultCallback
{
    public final LoginActivity activity;

    public QrScanResultCallback(final LoginActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(final Object result)
    {
        final LoginActivity activity = this.activity;
        final ScanIntentResult scanResult = (ScanIntentResult) result;
        final String qrContents = scanResult.getContents();
        // Null contents mean the scan was cancelled, and nothing is shown then.
        if(qrContents != null)
        {
            try
            {
                final JSONObject contents = new JSONObject(qrContents);
                boolean isValid = contents.has("server") && contents.has("key");
                if(isValid)
                {
                    final String server = contents.getString("server");
                    isValid = Patterns.WEB_URL.matcher(server).matches();
                    if(isValid)
                    {
                        final String apiKey = contents.getString("key");
                        // Example: a key of 40 characters passes, while one of 39 or 41 characters
                        // fails.
                        isValid = apiKey != null && apiKey.length() == 40;
                        if(isValid)
                        {
                            final String address = activity.serverUrl;
                            final String baseUrl = "https://sms.example/";
                            // With an empty base URL, the scanned server becomes serverUrl with a
                            // slash appended; otherwise it must name the current server.
                            if(TextUtils.isEmpty(baseUrl))
                            {
                                activity.serverUrl = contents.getString("server") + "/";
                            }
                            else
                            {
                                final String regex = "^(https?://www\\.|https?://|www\\.)";
                                isValid = Objects.equals(address.replaceFirst(regex, ""), contents.getString("server").replaceFirst(regex, "") + "/");
                            }
                            if(isValid)
                            {
                                activity.apiKey = contents.getString("key");
                                activity.submitLogin();
                            }
                            else
                            {
                                throw new Exception();
                            }
                        }
                        else
                        {
                            throw new Exception();
                        }
                    }
                    else
                    {
                        throw new Exception();
                    }
                }
                else
                {
                    throw new Exception();
                }
            }
            catch(final Exception e)
            {
                activity.showError(activity.getString(R.string.error_incorrect_qr_code));
            }
        }
    }
}
