/*
 * Collects the API key, either typed and checked for blank in attemptLogin or delivered through
 * the QR scan launcher. The login then runs in two steps: a Firebase push token is fetched first,
 * and TaskCallback sends it with the key to the saved server URL, or to the built-in default.
 * TaskCallback reads serverUrl and apiKey from this activity when it stores the session, and
 * reports failures through showError, which hides the progress and shows the message.
 */
package com.mibeto.sms.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.listeners.LoginEditorActionListener;
import app.ui.listeners.LoginViewClickListener;
import app.ui.listeners.QrScanResultCallback;

import callbacks.TaskCallback;

import com.google.firebase.messaging.FirebaseMessaging;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.mibeto.sms.R;

/**
 * Asks for the API key, typed or scanned from a QR code, and logs this device in to the server.
 */
public class LoginActivity extends AppCompatActivity {
    public String serverUrl;
    public String apiKey;
    public ActivityResultLauncher<ScanOptions> scanLauncher;
    private EditText apiKeyView;
    private View progressView;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        serverUrl = getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE)
                .getString("PREF_SERVER_URL", getString(R.string.server_url));
        apiKeyView = findViewById(R.id.api_key);
        progressView = findViewById(R.id.login_progress);
        errorView = findViewById(R.id.login_error);
        apiKeyView.setOnEditorActionListener(new LoginEditorActionListener(this));
        findViewById(R.id.login_button).setOnClickListener(new LoginViewClickListener(this, 0));
        findViewById(R.id.scan_button).setOnClickListener(new LoginViewClickListener(this, 1));
        // Registered in onCreate because registerForActivityResult must be called before the
        // activity is started.
        scanLauncher = registerForActivityResult(new ScanContract(), new QrScanResultCallback(this));
    }

    public void attemptLogin(View view) {
        apiKeyView.setError(null);
        // Surrounding whitespace is trimmed, so a key made only of spaces counts as empty and
        // shows the required-field error.
        String key = apiKeyView.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            apiKeyView.setError(getString(R.string.error_field_required));
            apiKeyView.requestFocus();
            return;
        }
        // Stored on the activity before the token request, because the login callback reads it
        // from here later.
        apiKey = key;
        submitLogin();
    }

    /**
     * Fetches the push token, then sends it with the API key to the server.
     */
    public void submitLogin() {
        errorView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        // The same instance serves as both the success and the failure listener of getToken, with
        // this activity as its owner.
        TaskCallback tokenCallback = new TaskCallback(0, this);
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(tokenCallback)
                .addOnFailureListener(tokenCallback);
    }

    public void showError(String message) {
        progressView.setVisibility(View.GONE);
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}
