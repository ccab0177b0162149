/*
 * Drives SendMessagesService under Robolectric against a local GatewayServer that queues messages
 * and USSD requests and records the reports and replies it receives. setUp stores the server URL
 * and API key in PREF_SETTINGS, grants the SMS and phone-state permissions, selects subscription 1
 * and creates the service. Tests then either start it as a command or call sendPending directly.
 * Send and delivery outcomes are simulated by firing the PendingIntents captured by
 * ShadowSmsManager, and the report the app then posts is read back from the server. The tests
 * cover multipart SMS, failures, USSD, MMS PDUs and the disabled state.
 */
package com.mibeto.sms.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.UssdResponse;

import com.android.internal.telephony.ITelephony;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;
import com.google.gson.JsonObject;
import com.mibeto.sms.receivers.SentReceiver;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import server.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class SendMessagesServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayServer server;
    private ServiceController<SendMessagesService> controller;

    @Before
    public void setUp() throws Exception {
        server = new GatewayServer(0).start();
        // Matches the PREF_API_KEY written below, so the app sends the key the server is
        // configured with.
        server.apiKey = "k";
        app.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE).edit().putString("PREF_SERVER_URL", server.getUrl())
                .putString("PREF_API_KEY", "k").commit();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // The same subscription id that sms() asks for, so the shadow read there is the one being
        // sent through.
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        // A static flag; nothingIsSentWhileSendingIsOff sets it false to check that nothing goes
        // out.
        SendMessagesService.enabled = true;
        controller = Robolectric.buildService(SendMessagesService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Idles the main looper after destroy so work the service posted to the main thread runs
        // before the server is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * Builds one queue item from alternating key/value arguments, storing every value as a string
     * (801 becomes "801"), and appends it to the given server queue.
     */
    private void queue(List<JsonObject> queue, Object... pairs) {
        JsonObject item = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            item.addProperty((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        queue.add(item);
    }

    /**
     * Shorthand for a plain SMS to a fixed number, added to the pending-messages queue.
     */
    private void queue(long id, String text) {
        queue(server.pendingMessages, "ID", id, "number", "+15550100", "message", text, "type", "sms");
    }

    /**
     * Shadow of the SmsManager for subscription 1; its last-sent parameters hold the
     * PendingIntents the tests fire.
     */
    private ShadowSmsManager sms() {
        return shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1));
    }

    /**
     * Sends each PendingIntent with the given result code and fill-in intent, as the radio would
     * after sending or delivering. It idles the main looper so the receivers run, then waits for
     * an empty task on SentReceiver.REPORTS to complete before reading the newest report the
     * server recorded.
     */
    private String fire(List<PendingIntent> intents, int resultCode, Intent fillIn) throws Exception {
        for (PendingIntent intent : intents) {
            intent.send(app, resultCode, fillIn);
        }
        shadowOf(Looper.getMainLooper()).idle();
        SentReceiver.REPORTS.submit(() -> { }).get(10, TimeUnit.SECONDS);
        return server.reports.get(server.reports.size() - 1);
    }

    /**
     * Polls every 50 ms for at most 200 rounds (about 10 s), then fails the test if the condition
     * is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startedServiceSendsAMultipartSmsThenReportsSentAndDelivered() throws Exception {
        // With reportDelivery set, delivery intents are passed to the send; in the next test,
        // where it is not set, they are null.
        server.reportDelivery = 1;
        // 200 characters exceed a single SMS, so the text is split into two parts, giving two sent
        // and two delivery intents.
        queue(801, "a".repeat(200));
        // The send happens asynchronously after startCommand, hence the polling await before the
        // parameters are read.
        controller.startCommand(0, 1);
        await(() -> sms().getLastSentMultipartTextMessageParams() != null);
        var params = sms().getLastSentMultipartTextMessageParams();
        assertEquals(2, params.getSentIntents().size());
        assertEquals(2, params.getDeliveryIntents().size());
        // Firing both sent intents as OK produces one Sent report for 801; the size check that
        // follows shows both parts together yield a single report.
        assertTrue(fire(params.getSentIntents(), Activity.RESULT_OK, new Intent()).contains("\"ID\":801,\"status\":\"Sent\""));
        assertEquals(1, server.reports.size());
        assertTrue(fire(params.getDeliveryIntents(), Activity.RESULT_OK, new Intent()).contains("\"ID\":801,\"status\":\"Delivered\""));
    }

    @Test
    public void failedPartMissingPermissionOrNoSubscriptionReportsFailed() throws Exception {
        queue(802, "b".repeat(200));
        // Calling sendPending directly runs one pass whose results are read straight afterwards,
        // with no polling.
        controller.get().sendPending(server.getUrl(), "k");
        var params = sms().getLastSentMultipartTextMessageParams();
        assertNull(params.getDeliveryIntents());
        // Only the first part is failed; its report says Failed and carries resultCode 1, the
        // value of RESULT_ERROR_GENERIC_FAILURE.
        String report = fire(params.getSentIntents().subList(0, 1), SmsManager.RESULT_ERROR_GENERIC_FAILURE, new Intent());
        assertTrue(report, report.contains("\"ID\":802,\"status\":\"Failed\"") && report.contains("\"resultCode\":1"));
        // The second part succeeding afterwards adds no new report, so the server still holds one.
        fire(params.getSentIntents().subList(1, 2), Activity.RESULT_OK, new Intent());
        assertEquals(1, server.reports.size());

        // With SEND_SMS denied, message 803 is reported as Failed with the resultCode asserted
        // below.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        queue(803, "c");
        controller.get().sendPending(server.getUrl(), "k");
        report = server.reports.get(1);
        assertTrue(report, report.contains("\"ID\":803,\"status\":\"Failed\"") && report.contains("\"resultCode\":26012019"));

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // With no valid default subscription, 804 fails and gets the same resultCode as the
        // missing-permission case.
        ShadowSmsManager.setDefaultSmsSubscriptionId(SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        queue(804, "e");
        controller.get().sendPending(server.getUrl(), "k");
        report = server.reports.get(2);
        assertTrue(report, report.contains("\"ID\":804,\"status\":\"Failed\"") && report.contains("\"resultCode\":26012019"));
    }

    @Test
    public void ussdRepliesAreReportedAsReplyOrFailure() throws Exception {
        // With no telephony service registered, the reply carries USSD_ERROR_SERVICE_UNAVAIL as
        // its failureCode.
        queue(server.pendingUssd, "ID", 3, "request", "*100#");
        controller.get().sendPending(server.getUrl(), "k");
        assertEquals(Map.of("ussdId", "3", "failureCode", "" + TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL), server.ussdReplies.get(0));

        Binder binder = new Binder();
        // Dynamic proxy for ITelephony: handleUssdRequest answers through the ResultReceiver in
        // args[2], with success and "Balance 5" for *100# or failure with "Unknown code"
        // otherwise; asBinder returns the local Binder, and every other method returns null.
        ITelephony telephony = (ITelephony) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ITelephony.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("handleUssdRequest")) {
                        boolean known = args[1].equals("*100#");
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(TelephonyManager.USSD_RESPONSE, new UssdResponse((String) args[1], known ? "Balance 5" : "Unknown code"));
                        ((ResultReceiver) args[2]).send(known ? TelephonyManager.USSD_RETURN_SUCCESS : TelephonyManager.USSD_RETURN_FAILURE, bundle);
                    }
                    return method.getName().equals("asBinder") ? binder : null;
                });
        // attachInterface lets the binder hand back the proxy locally, and addBinderService
        // registers it as the "phone" service.
        binder.attachInterface(telephony, ITelephony.class.getName());
        ShadowServiceManager.addBinderService("phone", ITelephony.class, telephony);
        queue(server.pendingUssd, "ID", 3, "request", "*100#");
        queue(server.pendingUssd, "ID", 4, "request", "*101#");
        controller.get().sendPending(server.getUrl(), "k");
        // A successful answer is reported as response text; a failed one is reported as
        // failureCode USSD_RETURN_FAILURE.
        assertEquals(Map.of("ussdId", "3", "response", "Balance 5"), server.ussdReplies.get(1));
        assertEquals(Map.of("ussdId", "4", "failureCode", "" + TelephonyManager.USSD_RETURN_FAILURE), server.ussdReplies.get(2));
    }

    @Test
    public void mmsPduIsReadableThroughTheProviderAndReportedSent() throws Exception {
        byte[] image = {1, 2, 3, 4, 5};
        // The gateway serves the attachment under the same path the queued MMS names in
        // attachments.
        server.addFile("files/pic.png", "image/png", image);
        queue(server.pendingMessages, "ID", 804, "number", "+15550100", "message", "hello", "type", "mms", "attachments", "files/pic.png");
        controller.get().sendPending(server.getUrl(), "k");
        var params = sms().getLastSentMultimediaMessageParams();
        // The PDU given to SmsManager is read back through its content URI and parsed as a
        // SendReq.
        byte[] pdu = app.getContentResolver().openInputStream(params.getContentUri()).readAllBytes();
        var body = ((SendReq) new PduParser(pdu, true).parse()).getBody();
        // Part 1 of the body holds the image bytes and part 2 the text.
        assertArrayEquals(image, body.getPart(1).getData());
        assertEquals("hello", new String(body.getPart(2).getData()));
        // The MMS sent intent is fired with no fill-in intent.
        assertTrue(fire(List.of(params.getSentIntent()), Activity.RESULT_OK, null).contains("\"ID\":804,\"status\":\"Sent\""));
    }

    @Test
    public void nothingIsSentWhileSendingIsOff() throws Exception {
        // Turned off before the command starts, so the worker never sends.
        SendMessagesService.enabled = false;
        queue(805, "d");
        controller.startCommand(0, 1);
        // The private worker thread is read by reflection; once it reaches TIMED_WAITING, the
        // message must still be queued and nothing sent.
        Thread worker = ReflectionHelpers.getField(controller.get(), "worker");
        await(() -> worker.getState() == Thread.State.TIMED_WAITING);
        assertEquals(1, server.pendingMessages.size());
        assertNull(sms().getLastSentMultipartTextMessageParams());
    }
}
