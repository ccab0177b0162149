/*
 * Checks Message.sendStatusReport against a local GatewayServer that is started before each test
 * and stopped after it. On success, the reported messages are marked delivered in the store and
 * the posted JSON lists their IDs and status. A failure reply or an HTTP error returns false and
 * leaves the delivered flag unset.
 */
package com.mibeto.sms.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class StatusReportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GatewayServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; getUrl gives the address the reports are sent
        // to.
        server = new GatewayServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Saves a message whose status text is Delivered but whose delivered flag is unset, so only
     * sendStatusReport can make delivered() true.
     */
    private Message stored() {
        Message message = new Message();
        message.setStatus("Delivered");
        Message.getBox(context).put(message);
        return message;
    }

    private boolean delivered(Message message) {
        // Re-reads the row instead of checking the passed object, so the assertion sees what was
        // persisted.
        return Message.getBox(context).get(message.iD).isStatusDelivered();
    }

    @Test
    public void successMarksMessagesDelivered() {
        Message a = stored();
        Message b = stored();
        assertTrue(Message.sendStatusReport(context, server.getUrl(), List.of(a, b), true));
        assertTrue(delivered(a) && delivered(b));
        String json = server.reports.get(0);
        assertTrue(json.contains("\"ID\":" + a.iD) && json.contains("\"ID\":" + b.iD) && json.contains("Delivered"));
    }

    @Test
    public void failureReplyAndHttpErrorMarkNothing() {
        Message a = stored();
        // The first call runs with failCode and failMessage set, the second with failCode cleared
        // and failStatus set to 500; both calls must return false.
        server.failCode = 500;
        server.failMessage = "Database error";
        assertFalse(Message.sendStatusReport(context, server.getUrl(), List.of(a), true));
        server.failCode = 0;
        server.failStatus = 500;
        assertFalse(Message.sendStatusReport(context, server.getUrl(), List.of(a), true));
        assertFalse(delivered(a));
    }
}
