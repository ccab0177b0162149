/*
 * Starts a login attempt when the keyboard action is sent from the login field.
 */
package app.ui.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mibeto.sms.ui.LoginActivity;

public final class LoginEditorActionListener implements TextView.OnEditorActionListener
{
    public final LoginActivity activity;

    public LoginEditorActionListener(final LoginActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
    {
        final LoginActivity activity = this.activity;
        // IME_ACTION_UNSPECIFIED has the value 0, the same as an Enter key sent without an IME
        // action, so both start a login. Returning true consumes the action.
        if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
        {
            activity.attemptLogin(v);
            return true;
        }
        return false;
    }
}
