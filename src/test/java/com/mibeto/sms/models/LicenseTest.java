/*
 * Tests License.verifyLicense against a local LicenseServer reached through the licence.server.url
 * and licence.fallback.url system properties. The cases are a missing code, a refusal by the
 * primary or the fallback server, no server reachable, and the cached verification in
 * PREF_SETTINGS. It also checks how checkLicense treats another item and a server error. Every
 * test sets both properties through point, and tearDown clears them.
 */
package com.mibeto.sms.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.mibeto.sms.exceptions.LicenseValidationException;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Response;
import server.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
    private LicenseServer server;
    private String closed;

    @Before
    public void setUp() throws IOException {
        // The second server is started and stopped at once, so its URL refuses connections.
        server = new LicenseServer(0).start();
        LicenseServer dead = new LicenseServer(0).start();
        closed = dead.getUrl();
        dead.stop();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("licence.server.url");
        System.clearProperty("licence.fallback.url");
    }

    private void point(String primary, String fallback) {
        System.setProperty("licence.server.url", primary);
        System.setProperty("licence.fallback.url", fallback);
    }

    /**
     * Returns whatever verifyLicense throws for the code, with sms.example as the site URL.
     */
    private Exception verifyFails(String code) {
        return assertThrows(Exception.class, () -> License.verifyLicense(context, code, "sms.example"));
    }

    @Test
    public void missingCodeFails() {
        point(server.getUrl(), server.getUrl());
        assertEquals("Missing License Code!", verifyFails(null).getMessage());
        // A missing code fails before any request is made.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void refusedCodeFailsWithServerMessageAndCachesNothing() {
        point(server.getUrl(), server.getUrl());
        Exception e = verifyFails("abc");
        assertTrue(e instanceof LicenseValidationException);
        assertEquals(server.message, e.getMessage());
        // The primary server is asked by path, with the code in the path and the site URL as a
        // query parameter.
        assertEquals(List.of("/api/v1/licenses/abc/verify?url=sms.example"), server.requests);
        // A failed check leaves neither the code nor a verify time in the preferences.
        assertFalse(prefs.contains("PREF_PURCHASE_CODE") || prefs.contains("PREF_VERIFY_AT"));

        // primary down: the fallback asks by query and its refusal passes through
        server.requests.clear();
        point(closed, server.getUrl());
        assertEquals(server.message, verifyFails("abc").getMessage());
        // The fallback server receives both the code and the site URL as query parameters.
        assertEquals(List.of("/?code=abc&url=sms.example"), server.requests);
    }

    @Test
    public void unreachableServersGiveGenericMessage() {
        point(closed, closed);
        assertEquals("We're unable to validate your license right now. Please try again later.",
                verifyFails("abc").getMessage());
    }

    @Test
    public void cachedVerificationHonouredOnlyForSameCodeInDate() throws Exception {
        point(server.getUrl(), server.getUrl());
        // Caches a verification of abc that is still valid for another 60 seconds.
        prefs.edit().putString("PREF_PURCHASE_CODE", "abc")
                .putLong("PREF_VERIFY_AT", System.currentTimeMillis() + 60000).commit();
        License.verifyLicense(context, "abc", "sms.example");
        License.verifyLicense(context, null, "sms.example");
        // Neither the same code nor a null code contacts the server while the cache is in date.
        assertTrue(server.requests.isEmpty());

        assertEquals(server.message, verifyFails("xyz").getMessage());
        assertEquals(1, server.requests.size());
        // A different code is sent to the server, and its refusal leaves the cached code
        // unchanged.
        assertEquals("abc", prefs.getString("PREF_PURCHASE_CODE", null));

        // A verify time 1 ms in the past has expired, so abc is checked with the server again.
        prefs.edit().putLong("PREF_VERIFY_AT", System.currentTimeMillis() - 1).commit();
        assertEquals(server.message, verifyFails("abc").getMessage());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void checkLicenseRefusesOtherItemAndServerErrors() {
        // item_id 1 is not the expected item, so the license is refused.
        License other = new Gson().fromJson("{\"item_id\":1}", License.class);
        assertEquals("The license is invalid.", assertThrows(LicenseValidationException.class,
                () -> License.checkLicense(Response.success(other))).getMessage());
        ResponseBody body = ResponseBody.create("{\"message\":\"Revoked\"}", MediaType.get("application/json"));
        // The exact class is compared, so an HTTP 500 must give a plain RuntimeException and not a
        // LicenseValidationException.
        assertEquals(RuntimeException.class, assertThrows(Exception.class,
                () -> License.checkLicense(Response.error(500, body))).getClass());
    }
}
