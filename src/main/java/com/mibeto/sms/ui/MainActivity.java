/*
 * Hosts the server's web dashboard and controls the sending service. onCreate wires the WebView,
 * drawer, refresh gesture and service button, and registers every result launcher. It then either
 * signs the saved session in with a login call handled by MainRequestCallback, or opens
 * LoginActivity when no API key is stored. Dialog buttons are handled by MainDialogClickListener
 * and SettingsDialogClickListener instances given numeric codes; activity results and the
 * service's running state go to MainActivityCallbacks. Starting to send takes a confirmation, then
 * the SMS and phone-state permissions, then an optional battery-optimisation prompt.
 */
package com.mibeto.sms.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.listeners.DownloadStartListener;
import app.ui.listeners.EnableSendServiceListener;
import app.ui.listeners.FileChooserClient;
import app.ui.listeners.MainActivityCallbacks;
import app.ui.listeners.MainDialogClickListener;
import app.ui.listeners.MainRequestCallback;
import app.ui.listeners.ScrollVisibilityListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.mibeto.sms.R;
import com.mibeto.sms.models.ApiResponse;
import com.mibeto.sms.models.AppUpdate;
import com.mibeto.sms.models.SettingsDialogClickListener;
import com.mibeto.sms.models.SettingsPrompt;
import com.mibeto.sms.services.SendMessagesService;

import helpers.AppHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * The launcher: signs the saved session in and shows the server's dashboard, or opens the login
 * screen when there is no session.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Checked before sending starts; any that are not yet granted are requested together in one
     * dialog.
     */
    private static final String[] SEND_PERMISSIONS = {Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE};

    public SharedPreferences preferences;
    public String serverUrl;
    public String apiKey;
    public int deviceId;
    public List<String> cookies;
    /**
     * Read in onPrepareOptionsMenu to show or hide the logout and clear items.
     */
    public boolean loggedIn;
    /**
     * Decides whether the service button stops the service or asks to start it.
     */
    public boolean serviceRunning;
    /**
     * Set by SessionStartTask; while null, checkForUpdate offers nothing.
     */
    public AppUpdate latestVersion;
    public Call<ApiResponse> pendingCall;
    public DrawerLayout drawerLayout;
    public SwipeRefreshLayout swipeRefreshLayout;
    public WebView webView;
    public NavigationView navigationView;
    public FloatingActionButton serviceButton;
    public DownloadManager downloadManager;
    public ValueCallback<Uri[]> filePathCallback;
    public ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<Intent> loginLauncher;
    private ActivityResultLauncher<Intent> defaultAppLauncher;
    private ActivityResultLauncher<String[]> permissionLauncher;
    private View progressView;
    private TextView statusView;
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
        drawerLayout = findViewById(R.id.drawer_layout);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        webView = findViewById(R.id.web_view);
        navigationView = findViewById(R.id.nav_view);
        serviceButton = findViewById(R.id.service_button);
        progressView = findViewById(R.id.progress);
        statusView = findViewById(R.id.status);
        retryButton = findViewById(R.id.retry_button);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // Locked closed at start, so the drawer cannot be swiped open by the user.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new FileChooserClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        webView.getViewTreeObserver().addOnScrollChangedListener(new ScrollVisibilityListener(this));
        // The spinner is cleared as soon as the reload is requested, not when the page finishes
        // loading.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            webView.reload();
            swipeRefreshLayout.setRefreshing(false);
        });
        // Drawer items share the options-menu handler, so the same item ids act the same from
        // either place.
        navigationView.setNavigationItemSelectedListener(this::onOptionsItemSelected);
        serviceButton.setOnClickListener(v -> toggleService());
        // Retry repeats the whole session start, including the default-app and resume prompts.
        retryButton.setOnClickListener(v -> onResultAccepted());

        // The integer passed to each MainActivityCallbacks selects which result it handles; all
        // launchers are registered here because registration must happen before the activity
        // starts.
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new MainActivityCallbacks(this, 2));
        loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new MainActivityCallbacks(this, 3));
        defaultAppLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new MainActivityCallbacks(this, 1));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionsResult);
        // Observing with this activity as lifecycle owner ends the updates when the activity is
        // destroyed.
        SendMessagesService.running.observe(this, new MainActivityCallbacks(this, 0));

        // Only the presence of the API key decides the path; openLoginScreen removes it, so the
        // next launch also starts at login.
        if (preferences.contains("PREF_API_KEY")) {
            onResultAccepted();
        } else {
            openLoginScreen();
        }
    }

    /**
     * Starts the saved session: signs the device in, then offers the default-app and resume prompts.
     */
    public void onResultAccepted() {
        // Reloaded from preferences on each call, so a fresh login saved by TaskCallback is picked
        // up; the default server URL comes from resources.
        serverUrl = preferences.getString("PREF_SERVER_URL", getString(R.string.server_url));
        apiKey = preferences.getString("PREF_API_KEY", null);
        deviceId = preferences.getInt("PREF_DEVICE_ID", 0);
        statusView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        showProgress(true);
        // The push token is null here, so Retrofit leaves it out of the form; MainRequestCallback
        // handles the reply, and the prompts below do not wait for it.
        pendingCall = AppHelper.getApiService(serverUrl).login(AppHelper.getDeviceId(getApplicationContext()), apiKey, null);
        pendingCall.enqueue(new MainRequestCallback(this, 1));

        // Shown on every session start while this app is not the default SMS app, unless
        // PREF_CHECK_DEFAULT_APP is false.
        if (preferences.getBoolean("PREF_CHECK_DEFAULT_APP", true) && !AppHelper.isDefaultSmsApp(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.prompt_default_app)
                    .setPositiveButton(R.string.action_yes, new MainDialogClickListener(this, 1))
                    .setNegativeButton(R.string.action_no, new MainDialogClickListener(this, 6))
                    .show();
        }
        // Sending was on when the app last ran: the service restarts idle until the user resumes it.
        if (preferences.getBoolean("PREF_SERVICE_RUNNING", false) && !SendMessagesService.enabled) {
            // The service starts with enabled still false, so its loop polls nothing until sending
            // is enabled.
            startService(new Intent(this, SendMessagesService.class));
            new AlertDialog.Builder(this)
                    .setMessage(R.string.prompt_resume_sending)
                    .setPositiveButton(R.string.action_yes, new EnableSendServiceListener())
                    .setNegativeButton(R.string.action_no, null)
                    .show();
        }
    }

    /**
     * Ends the session and asks for a new login.
     */
    public void openLoginScreen() {
        showProgress(false);
        // Only the key is removed; the server URL and device id stay, so LoginActivity reuses the
        // stored server URL.
        preferences.edit().remove("PREF_API_KEY").apply();
        loginLauncher.launch(new Intent(this, LoginActivity.class));
    }

    /**
     * Offers the server's newer app version unless the user skipped it.
     */
    public void checkForUpdate() {
        long installed;
        try {
            // getLongVersionCode gives the installed versionCode as a long, so it compares
            // directly with the server's code.
            installed = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // Example: installed 41, server 42 and skipped code 0 shows the prompt; once 42 is stored
        // as the skipped code, that version is no longer offered, but 43 would be.
        if (latestVersion != null && latestVersion.getVersionCode() > installed
                && latestVersion.getVersionCode() != preferences.getLong("PREF_SKIP_VERSION_CODE", 0)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.prompt_update)
                    .setPositiveButton(R.string.action_download, new MainDialogClickListener(this, 0))
                    .setNeutralButton(R.string.action_skip, new MainDialogClickListener(this, 2))
                    .setNegativeButton(R.string.action_no, null)
                    .show();
        }
    }

    public void downloadUpdate() {
        // latestVersion is non-null whenever the update prompt was built, because checkForUpdate
        // only builds it then.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(latestVersion.getUrl()));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved as update.apk in the app's external Downloads folder, with a notification that
        // stays after the download completes.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "update.apk");
        downloadManager.enqueue(request);
    }

    public static void requestDefaultSmsApp(MainActivity activity) {
        RoleManager roleManager = activity.getSystemService(RoleManager.class);
        // RoleManager needs Android 10 or later; the result comes back through defaultAppLauncher
        // to MainActivityCallbacks with code 1.
        activity.defaultAppLauncher.launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS));
    }

    private void toggleService() {
        if (serviceRunning) {
            // enabled is cleared before stopping, so a batch in progress breaks at its next check
            // even before onDestroy interrupts the worker.
            SendMessagesService.enabled = false;
            stopService(new Intent(this, SendMessagesService.class));
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.prompt_start_sending)
                    .setPositiveButton(R.string.action_yes, new MainDialogClickListener(this, 5))
                    .setNegativeButton(R.string.action_no, null)
                    .show();
        }
    }

    /**
     * The user agreed to start sending: asks for the permissions still missing, then starts.
     */
    public void onConfirmed() {
        // Example: if SEND_SMS is granted but READ_PHONE_STATE is not, only READ_PHONE_STATE is
        // requested.
        List<String> missing = new ArrayList<>();
        for (String permission : SEND_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            startSending();
        } else {
            permissionLauncher.launch(missing.toArray(new String[0]));
        }
    }

    private void onPermissionsResult(Map<String, Boolean> results) {
        // A single denied permission blocks sending; every requested permission must be granted.
        if (results.containsValue(false)) {
            showError(getString(R.string.error_permissions_required));
        } else {
            startSending();
        }
    }

    private void startSending() {
        // enabled is set before startService, so the worker's first iteration already sends.
        SendMessagesService.enabled = true;
        startService(new Intent(this, SendMessagesService.class));
        // Sending stops when the system restricts the app in the background.
        PowerManager powerManager = getSystemService(PowerManager.class);
        // The prompt appears on every start until the app is exempted from battery optimisation or
        // PREF_CHECK_BATTERY is false.
        if (preferences.getBoolean("PREF_CHECK_BATTERY", true)
                && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            // Both buttons share one holder and preference key; the last argument, 0 or 1, tells
            // the two buttons apart.
            SettingsPrompt holder = new SettingsPrompt(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), this);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.prompt_battery)
                    .setPositiveButton(R.string.action_settings, new SettingsDialogClickListener(holder, "PREF_CHECK_BATTERY", 0))
                    .setNegativeButton(R.string.action_no, new SettingsDialogClickListener(holder, "PREF_CHECK_BATTERY", 1))
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Evaluated each time the menu is prepared, so these items follow loggedIn without
        // rebuilding the menu.
        menu.findItem(R.id.action_logout).setVisible(loggedIn);
        menu.findItem(R.id.action_clear).setVisible(loggedIn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        drawerLayout.closeDrawers();
        if (id == R.id.nav_dashboard) {
            // The path is appended directly, so serverUrl must end with a slash, as it must for
            // the relative paths in ApiService.
            webView.loadUrl(serverUrl + "dashboard.php");
        } else if (id == R.id.nav_make_default) {
            requestDefaultSmsApp(this);
        } else if (id == R.id.action_clear || id == R.id.action_logout) {
            // Clearing and logging out share one confirmation dialog; the item picks the text and
            // the listener code, 3 or 4.
            boolean clear = id == R.id.action_clear;
            new AlertDialog.Builder(this)
                    .setMessage(clear ? R.string.prompt_clear_messages : R.string.prompt_logout)
                    .setPositiveButton(R.string.action_yes, new MainDialogClickListener(this, clear ? 3 : 4))
                    .setNegativeButton(R.string.action_no, null)
                    .show();
        } else {
            // Unhandled ids fall through to the superclass, and its result is returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showError(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Shows message in place of the dashboard, with a retry button when retry is set.
     */
    public static void showStatus(MainActivity activity, boolean retry, String message) {
        // Progress is hidden first so that the status text replaces the spinner; the WebView
        // itself is left as it is.
        activity.showProgress(false);
        activity.statusView.setText(message);
        activity.statusView.setVisibility(View.VISIBLE);
        activity.retryButton.setVisibility(retry ? View.VISIBLE : View.GONE);
    }

    public static void showConnectionError(MainActivity activity, boolean retry, String message) {
        // The message is inserted into the error_connection string resource as its format
        // argument.
        showStatus(activity, retry, activity.getString(R.string.error_connection, message));
    }

    public static void showLogoutError(MainActivity activity, String message) {
        // Shown as a dialog rather than as a status, so the dashboard stays on screen.
        activity.showProgress(false);
        activity.showError(activity.getString(R.string.error_logout, message));
    }
}
