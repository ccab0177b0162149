/*
 * Tests MainActivity under Robolectric against a local GatewayServer and LicenseServer, whose URLs
 * reach the app through system properties. setUp stores a logged-in configuration in
 * PREF_SETTINGS, including the purchase code and a verification time one minute ahead, and turns
 * the default-app check off. Tests start the activity and wait on the main looper for the session,
 * dialogs or status text. They cover the dashboard WebView, licence refusal, error replies,
 * logout, the start-up dialogs, the sending service, clearing messages, pull to refresh, downloads
 * and the file chooser.
 */
package com.mibeto.sms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mibeto.sms.R;
import com.mibeto.sms.models.Message;
import com.mibeto.sms.services.SendMessagesService;

import java.util.ArrayList;
import java.util.List;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import server.GatewayServer;
import server.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
    private GatewayServer gateway;
    private LicenseServer licence;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayServer(0).start();
        gateway.apiKey = "key";
        gateway.deviceId = 7;
        gateway.purchaseCode = "code";
        licence = new LicenseServer(0).start();
        // Both licence URLs point at the same local server; tearDown clears them so they do not
        // carry over into other tests.
        System.setProperty("licence.server.url", licence.getUrl());
        System.setProperty("licence.fallback.url", licence.getUrl());
        // The app's own cached verification of this purchase code, still in date
        prefs.edit().putString("PREF_SERVER_URL", gateway.getUrl()).putString("PREF_API_KEY", "key")
                .putInt("PREF_DEVICE_ID", 7).putBoolean("PREF_CHECK_DEFAULT_APP", false)
                .putString("PREF_PURCHASE_CODE", "code")
                .putLong("PREF_VERIFY_AT", System.currentTimeMillis() + 60000).commit();
    }

    @After
    public void tearDown() {
        gateway.stop();
        licence.stop();
        System.clearProperty("licence.server.url");
        System.clearProperty("licence.fallback.url");
    }

    /**
     * Idles the main looper and sleeps 20 ms, up to 200 rounds (about 4 s), then asserts the
     * condition.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns only once loggedIn has turned true.
     */
    private MainActivity dashboard() throws InterruptedException {
        MainActivity activity = start();
        waitFor(() -> activity.loggedIn);
        return activity;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * A negative index counts from the end: with three dialogs shown, -1 maps to index 2, the
     * latest.
     */
    private static AlertDialog dialog(int index) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return (AlertDialog) shown.get(index < 0 ? shown.size() + index : index);
    }

    /**
     * Idles after the click so work posted by the button's handler runs before the next assertion.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * peekNextStartedActivity leaves the intent in place, so repeated polls from waitFor see the
     * same one.
     */
    private static boolean opensLogin(MainActivity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
    }

    @Test
    public void sessionLoadsDashboardWithCookiesAndUnlocksDrawer() throws Exception {
        // The server's language value leads the app locale to be set to "de", as asserted below.
        gateway.language = "German";
        MainActivity activity = dashboard();
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals(gateway.getUrl() + "dashboard.php", shadowOf(activity.webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(gateway.getUrl());
        // The cookie store holds the gateway's session cookie and DEVICE_ID=7.
        assertTrue(cookies, cookies.contains(gateway.sessionCookie) && cookies.contains("DEVICE_ID=7"));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(Gravity.START));
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_dashboard).isChecked());
    }

    @Test
    public void refusedLicenceShowsItsMessageAndNoDashboard() throws Exception {
        // Without the cached verification time, the status ends up showing the licence server's
        // message, and no URL is loaded.
        prefs.edit().remove("PREF_VERIFY_AT").commit();
        MainActivity activity = start();
        waitFor(() -> status(activity).equals(licence.message));
        assertFalse(activity.loggedIn);
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void errorRepliesOpenLoginOrShowConnectionError() throws Exception {
        // A 403 shows its message in the status view; a 401 on a second start opens LoginActivity
        // and removes the stored API key.
        gateway.failCode = 403;
        gateway.failMessage = "Device disabled";
        MainActivity activity = start();
        waitFor(() -> status(activity).contains("Device disabled"));
        gateway.failCode = 401;
        MainActivity other = start();
        waitFor(() -> opensLogin(other));
        assertFalse(prefs.contains("PREF_API_KEY"));
    }

    @Test
    public void logoutOpensLoginOrShowsTheError() throws Exception {
        MainActivity activity = dashboard();
        // A failed logout shows its message in a dialog; after failCode is cleared, the retry
        // opens login, and the second recorded logout carries the key.
        gateway.failCode = 500;
        gateway.failMessage = "Try later";
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        click(dialog(-1), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(dialog(-1)).equals("Unable to log out: Try later"));
        gateway.failCode = 0;
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        click(dialog(-1), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> opensLogin(activity));
        assertEquals("key", gateway.logouts.get(1).get("key"));
    }

    @Test
    public void declineDefaultAppTurnsCheckOffAndSkipStoresVersion() throws Exception {
        // With the check on, the first dialog is the default-app prompt, and declining turns the
        // preference off.
        prefs.edit().putBoolean("PREF_CHECK_DEFAULT_APP", true).commit();
        // A second dialog follows; its neutral button stores this version code as
        // PREF_SKIP_VERSION_CODE.
        gateway.versionCode = 5;
        MainActivity activity = start();
        click(dialog(0), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("PREF_CHECK_DEFAULT_APP", true));
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        click(dialog(1), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(5, prefs.getLong("PREF_SKIP_VERSION_CODE", 0));
    }

    @Test
    public void loginResultStartsTheSession() throws Exception {
        // With no key stored, start opens LoginActivity for a result.
        prefs.edit().remove("PREF_API_KEY").commit();
        MainActivity activity = start();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The key is stored again before RESULT_OK is returned, so the session starts and exactly
        // one login reaches the server.
        prefs.edit().putString("PREF_API_KEY", "key").commit();
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        waitFor(() -> activity.loggedIn);
        assertEquals(1, gateway.logins.size());
    }

    @Test
    public void startSendingConfirmStartsServiceAndOffersSettings() throws Exception {
        // Granted so that starting the sending service is not held up by missing permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = dashboard();
        activity.serviceButton.performClick();
        // The first dialog confirms starting the service; the next one offers the battery
        // optimisation settings.
        click(dialog(-1), DialogInterface.BUTTON_POSITIVE);
        assertTrue(SendMessagesService.enabled);
        assertEquals(SendMessagesService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        click(dialog(-1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Once running is set, the activity records serviceRunning and PREF_SERVICE_RUNNING, and a
        // further click turns sending off.
        SendMessagesService.running.setValue(true);
        assertTrue(activity.serviceRunning && prefs.getBoolean("PREF_SERVICE_RUNNING", false));
        activity.serviceButton.performClick();
        assertFalse(SendMessagesService.enabled);
    }

    @Test
    public void clearMessagesAndBecomeDefaultApp() throws Exception {
        MainActivity activity = dashboard();
        Message message = new Message();
        Message.getBox(activity).put(message);
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        click(dialog(-1), DialogInterface.BUTTON_POSITIVE);
        // Confirming the clear removes the stored message and shows the cleared toast.
        assertNull(Message.getBox(activity).get(message.iD));
        assertEquals(activity.getString(R.string.toast_message_db_cleared), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.nav_make_default);
        Intent role = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The package is made the default SMS app before the role result arrives, so the
        // make-default item gets hidden.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        shadowOf(activity).receiveResult(role, Activity.RESULT_OK, null);
        assertFalse(activity.navigationView.getMenu().findItem(R.id.nav_make_default).isVisible());
    }

    @Test
    public void pullToRefreshOnlyAtTopAndDownloadsNamedFromHeader() throws Exception {
        MainActivity activity = dashboard();
        // dispatchOnScrollChanged is not public, so it is invoked by reflection to deliver the
        // scroll to listeners: at scrollY 100 refresh is disabled, and back at 0 it is enabled.
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        activity.webView.scrollTo(0, 100);
        scrolled.invoke(activity.webView.getViewTreeObserver());
        assertFalse(activity.swipeRefreshLayout.isEnabled());
        activity.webView.scrollTo(0, 0);
        scrolled.invoke(activity.webView.getViewTreeObserver());
        assertTrue(activity.swipeRefreshLayout.isEnabled());

        // The Content-Disposition filename "x/a.csv" becomes the download title "a.csv", with its
        // path part dropped.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(gateway.getUrl() + "export",
                "agent", "attachment; filename=\"x/a.csv\"", "text/csv", 10);
        ShadowDownloadManager downloads = shadowOf(activity.downloadManager);
        assertEquals("a.csv", shadowOf(downloads.getRequest(0)).getTitle().toString());
    }

    @Test
    public void fileChooserAnswersThePageOnce() throws Exception {
        MainActivity activity = dashboard();
        List<Uri[]> answers = new ArrayList<>();
        // Minimal FileChooserParams whose createIntent returns ACTION_GET_CONTENT.
        activity.webView.getWebChromeClient().onShowFileChooser(activity.webView, answers::add,
                new android.webkit.WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[0]; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
                });
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/a.txt");
        // Two results arrive for the same request; only the first reaches the callback, with null
        // because it was cancelled even though data was attached, and filePathCallback is then
        // cleared so the second is ignored.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent().setData(file));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(activity.filePathCallback);
    }
}
