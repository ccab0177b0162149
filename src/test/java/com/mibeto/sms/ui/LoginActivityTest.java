/*
 * Tests LoginActivity under Robolectric on SDK 35 against a local GatewayServer configured with
 * KEY and device id 7. Login is driven either by typing a key and clicking the login button, or by
 * answering the QR scanner that the scan button starts. A successful login finishes the activity
 * with RESULT_OK and leaves the server URL, key and device id in PREF_SETTINGS, while failures
 * show text in the login_error view.
 */
package com.mibeto.sms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mibeto.sms.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.GatewayServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LoginActivityTest {
    /**
     * Used as the server's apiKey; the QR payload with key "short" is expected to be rejected.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef01234567";
    private GatewayServer server;
    private SharedPreferences prefs;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new GatewayServer(0).start();
        server.apiKey = KEY;
        server.deviceId = 7;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
        // Only the server URL is stored beforehand; the key comes from typing or scanning.
        prefs.edit().putString("PREF_SERVER_URL", server.getUrl()).commit();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Alternates idling the main looper with 50 ms sleeps, up to 100 rounds (about 5 s), so
     * results posted back from background work are delivered.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private TextView error() {
        return activity.findViewById(R.id.login_error);
    }

    private void typeAndLogin(String key) {
        ((EditText) activity.findViewById(R.id.api_key)).setText(key);
        activity.findViewById(R.id.login_button).performClick();
    }

    /** Clicks scan and answers the scanner the listener started; null contents = cancelled. */
    private Intent scan(String contents) {
        // Cleared first so that text left over from an earlier scan cannot satisfy the caller's
        // assertion.
        error().setText("");
        activity.findViewById(R.id.scan_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent reply = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // A cancelled scan answers RESULT_CANCELED with no data; otherwise RESULT_OK with the
        // SCAN_RESULT and SCAN_RESULT_FORMAT extras.
        shadowOf(activity).receiveResult(request, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                contents == null ? null : reply);
        ShadowLooper.idleMainLooper();
        return request;
    }

    /**
     * Waits for the activity to finish, then checks the result code, the three stored settings,
     * and that the first login request sent a non-empty token.
     */
    private void assertLoggedIn() throws InterruptedException {
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(server.getUrl(), prefs.getString("PREF_SERVER_URL", null));
        assertEquals(KEY, prefs.getString("PREF_API_KEY", null));
        assertEquals(7, prefs.getInt("PREF_DEVICE_ID", 0));
        assertFalse(server.logins.get(0).get("token").isEmpty());
    }

    @Test
    public void typedKeyLogsIn() throws Exception {
        typeAndLogin(KEY);
        assertLoggedIn();
    }

    @Test
    public void emptyKeyShowsFieldErrorWithoutCall() throws Exception {
        EditText field = activity.findViewById(R.id.api_key);
        field.setText("  ");
        // The keyboard's done action is used instead of the button; a whitespace-only key is
        // treated as empty.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.error_field_required), field.getError().toString());
        // Sleeps and idles so that any login started in the background would have reached the
        // server before the check that none arrived.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(server.logins.isEmpty());
    }

    @Test
    public void wrongKeyShowsServerError() throws Exception {
        typeAndLogin("wrong");
        await(() -> error().getVisibility() == View.VISIBLE);
        // The server's message is shown as is, and the activity stays open.
        assertEquals("Invalid API key.", error().getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void qrCodeLogsIn() throws Exception {
        // The QR payload uses the URL without its trailing slash; assertLoggedIn still expects
        // getUrl(), slash included, in the stored settings.
        String server = this.server.getUrl().replaceFirst("/$", "");
        Intent request = scan("{\"server\":\"" + server + "\",\"key\":\"" + KEY + "\"}");
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", request.getComponent().getClassName());
        // The scanner is started with BEEP_ENABLED false.
        assertFalse(request.getBooleanExtra("BEEP_ENABLED", true));
        assertLoggedIn();
    }

    @Test
    public void badQrCodesShowIncorrectQrError() throws Exception {
        // Rejected payloads: a different server, a key that is too short, and text that is not
        // JSON.
        String[] codes = {"{\"server\":\"http://other.example\",\"key\":\"" + KEY + "\"}",
                "{\"server\":\"" + server.getUrl().replaceFirst("/$", "") + "\",\"key\":\"short\"}", "not json"};
        for (String code : codes) {
            scan(code);
            // The code is passed as the assertion message, so a failure names the payload.
            assertEquals(code, activity.getString(R.string.error_incorrect_qr_code), error().getText().toString());
        }
        assertTrue(server.logins.isEmpty());
    }

    @Test
    public void cancelledScanShowsNothing() throws Exception {
        scan(null);
        // Cancelling leaves both the error text and the progress view hidden.
        assertEquals(View.GONE, error().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
    }
}
