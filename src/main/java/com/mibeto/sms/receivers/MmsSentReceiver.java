/*
 * Receives the single result broadcast for an MMS send and, on the shared REPORTS thread, marks
 * the stored message Sent with one sent part or Failed through SentReceiver.fail, then saves and
 * reports it. Unlike the SMS receivers, it has no Failed check and no part counting; this one
 * result decides the message.
 */
package com.mibeto.sms.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mibeto.sms.models.Message;

/**
 * Marks an MMS Sent or Failed once the system's MMS service has handled it.
 */
public class MmsSentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final int resultCode = getResultCode();
        final long id = intent.getLongExtra("EXTRA_MESSAGE_ID", 0);
        SentReceiver.REPORTS.execute(() -> {
            Message message = Message.getBox(appContext).get(id);
            if (message == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                message.setSentParts(1);
                message.setStatus("Sent");
            } else {
                SentReceiver.fail(message, resultCode);
            }
            Message.getBox(appContext).put(message);
            message.reportStatus(appContext);
        });
    }
}
