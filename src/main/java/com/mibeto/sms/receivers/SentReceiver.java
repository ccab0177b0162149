/*
 * Handles the sent broadcast for each SMS part and owns the single-thread executor that all three
 * receivers use, so their read-modify-write updates of a message never interleave. Each report
 * reloads the message by id, counts the part and saves it. Only when the last part is sent, or a
 * part fails, is the status reported to the server.
 */
package com.mibeto.sms.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mibeto.sms.models.Message;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Counts the sent parts of a message: Sent once every part went out, Failed at the first failed part.
 */
public class SentReceiver extends BroadcastReceiver {
    /**
     * The receivers update and report messages one at a time, off the main thread.
     */
    public static final ExecutorService REPORTS = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final int resultCode = getResultCode();
        final long id = intent.getLongExtra("EXTRA_MESSAGE_ID", 0);
        REPORTS.execute(() -> {
            Message message = Message.getBox(appContext).get(id);
            if (message == null || "Failed".equals(message.getStatus())) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                message.setSentParts(message.getSentParts() + 1);
                // With totalParts 2, the first OK report saves sentParts 1 and returns; the second
                // brings it to 2 and marks the message Sent.
                if (message.getSentParts() < message.getTotalParts()) {
                    Message.getBox(appContext).put(message);
                    return;
                }
                message.setStatus("Sent");
            } else {
                fail(message, resultCode);
            }
            Message.getBox(appContext).put(message);
            message.reportStatus(appContext);
        });
    }

    /**
     * Shared with the delivery and MMS receivers; it also stamps the delivered date, and leaves
     * saving and reporting to the caller.
     */
    static void fail(Message message, int resultCode) {
        message.setStatus("Failed");
        message.setResultCode(resultCode);
        message.setDeliveredDate(new Date());
    }
}
