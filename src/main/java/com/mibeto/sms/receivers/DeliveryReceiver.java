/*
 * Handles delivery reports for SMS parts by queuing the update on SentReceiver.REPORTS, so it runs
 * one at a time with the sent and MMS reports. Each report reloads the message by id and counts
 * the part. Intermediate counts are only saved; the final outcome is also reported to the server.
 */
package com.mibeto.sms.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mibeto.sms.models.Message;

import java.util.Date;

/**
 * Counts the delivered parts of a message: Delivered once every part arrived, Failed when one could
 * not be delivered.
 */
public class DeliveryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final int resultCode = getResultCode();
        // The result code and extra are read now, inside onReceive, because the lambda runs later
        // on the executor thread.
        final long id = intent.getLongExtra("EXTRA_MESSAGE_ID", 0);
        SentReceiver.REPORTS.execute(() -> {
            Message message = Message.getBox(appContext).get(id);
            // A message already marked Failed ignores further reports, so a late success cannot
            // overwrite the failure.
            if (message == null || "Failed".equals(message.getStatus())) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                message.setDeliveredParts(message.getDeliveredParts() + 1);
                // With totalParts 3, the first two OK reports only save the counts 1 and 2; the
                // third reaches 3 and falls through to mark it Delivered and report it.
                if (message.getDeliveredParts() < message.getTotalParts()) {
                    Message.getBox(appContext).put(message);
                    return;
                }
                message.setStatus("Delivered");
                message.setDeliveredDate(new Date());
            } else {
                SentReceiver.fail(message, resultCode);
            }
            Message.getBox(appContext).put(message);
            message.reportStatus(appContext);
        });
    }
}
