/*
 * Runs one background thread that polls the server every 30 seconds while enabled is set. Each
 * round sends every pending message with the user's delay between them, then hands each USSD
 * request to the SIM's telephony service. The server URL and API key are read once from
 * PREF_SETTINGS when the loop starts. Starting again while the worker exists does nothing.
 * onDestroy sets stopped and interrupts the worker so that a sleep ends at once, and running
 * carries the started and stopped state to observers.
 */
package com.mibeto.sms.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.telephony.UssdResponse;

import androidx.lifecycle.MutableLiveData;

import app.sms.service.UssdResultCallback;

import com.mibeto.sms.models.ApiResponse;
import com.mibeto.sms.models.LicenseData;
import com.mibeto.sms.models.Message;
import com.mibeto.sms.models.SendRequest;
import com.mibeto.sms.models.UssdResultReceiver;
import com.mibeto.sms.models.User;

import helpers.AppHelper;

import java.lang.reflect.Method;
import java.util.List;

/**
 * While started, polls the server for pending messages and USSD requests and sends them, as long
 * as sending is enabled.
 */
public class SendMessagesService extends Service {
    /**
     * Whether the user allows sending; the service stays idle while it is off.
     */
    public static volatile boolean enabled;
    public static final MutableLiveData<Boolean> running = new MutableLiveData<>(false);
    private static final long POLL_INTERVAL = 30000;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker reads it between
     * steps.
     */
    private volatile boolean stopped;
    private Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart or a repeated startService call finds the worker already set, so
        // at most one loop runs per service instance.
        if (worker == null) {
            running.postValue(true);
            worker = new Thread(this::sendLoop, "SendMessages");
            worker.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        if (worker != null) {
            worker.interrupt();
        }
        running.postValue(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendLoop() {
        SharedPreferences preferences = getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
        String server = preferences.getString("PREF_SERVER_URL", null);
        String key = preferences.getString("PREF_API_KEY", null);
        try {
            while (!stopped) {
                if (enabled) {
                    sendPending(server, key);
                }
                // The loop sleeps even while disabled, so once sending is enabled again, work is
                // picked up within one 30-second interval.
                Thread.sleep(POLL_INTERVAL);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /**
     * Sends one batch of the server's pending messages, then runs its USSD requests.
     */
    void sendPending(String server, String key) throws InterruptedException {
        ApiResponse response;
        try {
            // Any exception, such as a network error, ends this round silently; the next poll
            // tries again.
            response = AppHelper.getApiService(server).getPending(AppHelper.getDeviceId(this), key).execute().body();
        } catch (Exception e) {
            return;
        }
        if (response == null || !Boolean.TRUE.equals(response.getSuccess()) || response.getData() == null) {
            return;
        }
        LicenseData data = response.getData();
        User user = data.getUser();
        // The user's delay is a string of seconds: "5" gives 5000 ms, while a null or non-numeric
        // value gives 0, so messages then go out back to back.
        long delay = user != null ? seconds(user.getDelay()) : 0;
        List<Message> messages = data.getMessages();
        if (messages != null) {
            for (Message message : messages) {
                // Checked before every message, so disabling sending or stopping the service ends
                // the batch after the message in progress.
                if (!enabled || stopped) {
                    break;
                }
                message.setServer(server);
                message.setRequireDeliveryReport(user != null && Integer.valueOf(1).equals(user.getReportDelivery()));
                message.send(this);
                Thread.sleep(delay);
            }
            // clearCache runs after the batch, even when the batch was cut short.
            Message.clearCache();
        }
        List<SendRequest> requests = data.getUssdRequests();
        if (requests != null) {
            for (SendRequest request : requests) {
                if (!enabled || stopped) {
                    break;
                }
                sendUssd(server, request);
                // The USSD delay is a number of seconds, unlike the message delay string; 3 gives
                // a 3000 ms pause.
                Thread.sleep(user != null ? user.getUssdDelay() * 1000L : 0);
            }
        }
    }

    /**
     * trim lets " 10 " parse as 10, giving 10000; a null value throws NullPointerException, which
     * is caught as a RuntimeException and also yields 0.
     */
    private static long seconds(String value) {
        try {
            return Long.parseLong(value.trim()) * 1000;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Hands the request to the telephony service of its SIM with a receiver for the reply, as
     * TelephonyManager.sendUssdRequest does; a request that cannot be handed on is reported failed.
     */
    void sendUssd(String server, SendRequest request) {
        TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
        // When no subscription is found for the slot, the default TelephonyManager is used and its
        // own subscription id is passed below.
        Integer subscriptionId = AppHelper.getSubscriptionId(this, request.getSimSlot());
        if (subscriptionId != null) {
            telephonyManager = telephonyManager.createForSubscriptionId(subscriptionId);
        }
        // With a null Handler, ResultReceiver runs its result callback directly on the thread that
        // calls send.
        ResultReceiver receiver = new UssdResultReceiver(null,
                new UssdResultCallback(server, request.getId()), telephonyManager);
        try {
            // Both the hidden getITelephony accessor and handleUssdRequest on its returned
            // interface are reached by reflection; any failure along the way, such as a missing
            // method or denied access, lands in the catch below.
            Method getTelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
            getTelephony.setAccessible(true);
            Object telephony = getTelephony.invoke(telephonyManager);
            getTelephony.getReturnType().getMethod("handleUssdRequest", int.class, String.class, ResultReceiver.class)
                    .invoke(telephony, subscriptionId != null ? subscriptionId : telephonyManager.getSubscriptionId(),
                            request.getRequest(), receiver);
        } catch (Exception e) {
            // The failure goes through the same receiver as a real reply, carrying the request in
            // a UssdResponse with an empty reply and the code USSD_ERROR_SERVICE_UNAVAIL.
            Bundle bundle = new Bundle();
            bundle.putParcelable(TelephonyManager.USSD_RESPONSE, new UssdResponse(request.getRequest(), ""));
            receiver.send(TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL, bundle);
        }
    }
}
