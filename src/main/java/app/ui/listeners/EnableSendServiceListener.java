/*
 * Sets the static SendMessagesService.enabled flag whenever the dialog reports a click, whichever
 * button was pressed.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.mibeto.sms.services.SendMessagesService;

public final class EnableSendServiceListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        SendMessagesService.enabled = true;
    }
}
