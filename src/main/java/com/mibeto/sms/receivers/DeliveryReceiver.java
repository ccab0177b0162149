package com.mibeto.sms.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.mibeto.sms.models.Message;

import java.util.Date;

/**
 * Reads the status report of each part: Delivered once every part arrived, Failed when one could not.
 */
public class DeliveryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final long id = intent.getLongExtra("EXTRA_MESSAGE_ID", 0);
        final byte[] pdu = intent.getByteArrayExtra("pdu");
        final SmsMessage report = pdu != null ? SmsMessage.createFromPdu(pdu, intent.getStringExtra("format")) : null;
        final int status = report != null ? report.getStatus() : Telephony.Sms.STATUS_FAILED;
        SentReceiver.REPORTS.execute(() -> {
            Message message = Message.getBox(appContext).get(id);
            // A pending status means the part is still on its way.
            if (message == null || "Failed".equals(message.getStatus())
                    || (status >= Telephony.Sms.STATUS_PENDING && status < Telephony.Sms.STATUS_FAILED)) {
                return;
            }
            if (status >= Telephony.Sms.STATUS_FAILED) {
                SentReceiver.fail(message, Activity.RESULT_OK, status);
            } else {
                message.setDeliveredParts(message.getDeliveredParts() + 1);
                if (message.getDeliveredParts() < message.getTotalParts()) {
                    Message.getBox(appContext).put(message);
                    return;
                }
                message.setStatus("Delivered");
                message.setDeliveredDate(new Date());
            }
            Message.getBox(appContext).put(message);
            message.reportStatus(appContext);
        });
    }
}
