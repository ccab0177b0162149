/*
 * Routes clicks on login screen views by mode: mode 0 attempts a login with the entered data, and
 * any other mode opens the barcode scanner.
 */
package app.ui.listeners;

import android.view.View;

import com.mibeto.sms.ui.LoginActivity;

import com.journeyapps.barcodescanner.ScanOptions;

public final class LoginViewClickListener implements View.OnClickListener
{
    public final LoginActivity activity;
    public final int mode;

    public LoginViewClickListener(final LoginActivity activity, final int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v)
    {
        final int mode = this.mode;
        final LoginActivity activity = this.activity;
        switch(mode)
        {
            case 0:
            {
                activity.attemptLogin(v);
                return;
            }
            default:
            {
                // The scanner may rotate with the device and stays silent when a code is read.
                final ScanOptions options = new ScanOptions();
                options.addExtra("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
                options.addExtra("BEEP_ENABLED", Boolean.FALSE);
                activity.scanLauncher.launch(options);
                return;
            }
        }
    }
}
