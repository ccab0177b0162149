/*
 * Runs as a single Robolectric test: it starts a gateway server and a licence server on free local
 * ports and writes their URLs into system properties and the PREF_SETTINGS preferences before any
 * activity is built. It launches MainActivity, takes the intent it started for LoginActivity,
 * builds that activity by hand and prints its visible views. When a key is given, it clicks login
 * and pumps the main looper through settle until the login screen either finishes or shows its
 * error. It then feeds LoginActivity's result back to MainActivity and prints whichever screen is
 * left.
 */
package com.mibeto.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mibeto.sms.ui.LoginActivity;
import com.mibeto.sms.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.GatewayServer;
import server.LicenseServer;

/**
 * Starts the app the way this host runs it: the two server stand-ins on 127.0.0.1, the app's
 * settings pointed at them, the launcher activity under Robolectric, and what each screen shows
 * printed. With -Dkey=KEY it types that key on the login screen and logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and getUrl reports the port actually bound.
        // start returns the same server, which is what allows the chained call.
        GatewayServer gateway = new GatewayServer(0).start();
        // The key comes from -Dgateway.key and falls back to a fixed demo value.
        gateway.apiKey = System.getProperty("gateway.key", "demo-api-key");
        gateway.deviceId = 1;
        gateway.userName = "Demo user";
        gateway.language = "English";
        gateway.purchaseCode = "demo-purchase-code";
        LicenseServer licence = new LicenseServer(0).start();
        // The primary and fallback licence URLs both point at the same local server.
        System.setProperty("licence.server.url", licence.getUrl());
        System.setProperty("licence.fallback.url", licence.getUrl());
        // commit writes synchronously, so the server URL is stored before MainActivity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE)
                .edit().putString("PREF_SERVER_URL", gateway.getUrl()).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the login activity but does not launch it, so its intent is taken
        // here and built on the next line.
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        print("Login screen", login);
        String key = System.getProperty("key");
        if (key != null) {
            ((EditText) login.findViewById(R.id.api_key)).setText(key);
            login.findViewById(R.id.login_button).performClick();
            // Either outcome ends the wait: success finishes the activity, while failure makes the
            // error view visible.
            settle(() -> login.isFinishing() || login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
            if (!login.isFinishing()) {
                print("Login screen after login", login);
            } else {
                // Delivers LoginActivity's result code to MainActivity as an activity result, with
                // no data intent.
                shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
                settle(() -> main.loggedIn || main.findViewById(R.id.status).getVisibility() == View.VISIBLE);
                print("Main screen after login", main);
            }
        }
        gateway.stop();
        licence.stop();
    }

    /**
     * Polls up to 300 times with 20 ms sleeps, about 6 seconds in all. Each round runs the queued
     * main-looper tasks and then gives the server threads time to reply. The final idle runs
     * anything that was posted in the same round the condition became true.
     */
    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void print(String name, Activity activity) {
        System.out.println("== " + name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // Dialogs that were shown and later dismissed are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  [dialog]");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    /**
     * Hidden views are skipped together with their children. EditText and Button extend TextView,
     * so they must be tested before the plain TextView branch. An empty TextView is not a
     * ViewGroup, so it prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  [page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof EditText) {
            System.out.println("  [field] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof Button) {
            System.out.println("  [button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
