/*
 * Verifies a purchase code against a license server and caches success in shared preferences.
 * verifyLicense reuses a stored code and skips the network while the stored next-check time is
 * still ahead. Otherwise it asks the main server through LicenseApi, and on any failure other than
 * a rejection it tries FallbackLicenseApi; each reply passes through checkLicense. A
 * LicenseValidationException means the code was rejected and is rethrown unchanged. On success the
 * next check is scheduled 7 or 15 days ahead, depending on whether soldAt lies more than six
 * months back.
 */
package com.mibeto.sms.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mibeto.sms.Secrets;
import com.mibeto.sms.exceptions.LicenseValidationException;

import java.util.Objects;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import helpers.AppHelper;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class License {

    /**
     * Keys in the "PREF_SETTINGS" file; verifyLicense writes both together after a successful
     * check.
     */
    private static final String PREF_PURCHASE_CODE = "PREF_PURCHASE_CODE";
    private static final String PREF_VERIFY_AT = "PREF_VERIFY_AT";
    /**
     * checkLicense accepts a reply only when its item_id equals this value.
     */
    private static final long ITEM_ID = 21419519L;

    @Expose
    @SerializedName("sold_at")
    private Date soldAt;
    @Expose
    @SerializedName("item_id")
    private long itemId;

    /**
     * A 2xx reply with a non-null body and matching item_id is returned; a 2xx reply without a
     * body or with another item_id is rejected; a 403, 404 or 410 whose JSON body has a non-empty
     * "message" is rejected with that text.
     */
    public static License checkLicense(Response<License> licenseResponse) throws Exception {
        if (licenseResponse.isSuccessful()) {
            License license = licenseResponse.body();
            if (license != null && license.itemId == ITEM_ID) {
                return license;
            }
            throw new LicenseValidationException("The license is invalid.");

        } else if (Arrays.asList(403, 404, 410).contains(licenseResponse.code())) {
            // try-with-resources closes the error body whether parsing succeeds or throws.
            try (ResponseBody body = licenseResponse.errorBody()) {
                if (body != null) {
                    Gson gson = new Gson();
                    String json;
                    try (BufferedSource source = body.source()) {
                        // Uses the charset from Content-Type, defaulting to UTF-8 when the header
                        // or its charset parameter is absent.
                        json = source.readString(body.contentType() != null
                            ? body.contentType().charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8);
                    }
                    ErrorMessage msg = gson.fromJson(json, ErrorMessage.class);
                    if (msg != null && !TextUtils.isEmpty(msg.message)) {
                        throw new LicenseValidationException(msg.message);
                    }
                }
            }
        }
        // Other status codes, or a 403/404/410 without a usable message, end here; this is not a
        // LicenseValidationException, so the caller treats it as a server failure, not a
        // rejection.
        throw new RuntimeException();
    }

    public static void verifyLicense(Context context, String purchaseCode, String url)
            throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
        String storedPurchaseCode = prefs.getString(PREF_PURCHASE_CODE, null);
        // An empty argument falls back to the stored code, so callers may pass null or "" to
        // re-check the saved license.
        if (TextUtils.isEmpty(purchaseCode)) {
            purchaseCode = storedPurchaseCode;
        }
        if (TextUtils.isEmpty(purchaseCode)) {
            throw new Exception("Missing License Code!");
        }
        // The cache is used only when the code matches the stored one, so a new code always goes
        // to a server; a stored 0 means no check has succeeded yet.
        if (Objects.equals(purchaseCode, storedPurchaseCode)) {
            long verifyAt = prefs.getLong(PREF_VERIFY_AT, 0L);
            if (verifyAt != 0L && System.currentTimeMillis() < verifyAt) {
                // license already verified
                return;
            }
        }
        License license;
        try {
            // connect to the license server and verify the purchase code
            Retrofit.Builder builder = new Retrofit.Builder();
            // Base URL and API key both come from Secrets, keyed by the package name.
            builder.baseUrl(new Secrets().getLicenseServerUrl(context.getPackageName()));
            OkHttpClient client = AppHelper.getHttpClient();
            Objects.requireNonNull(client, "client == null");
            builder.client(client);
            Gson gson = new Gson();
            GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);
            builder.addConverterFactory(converterFactory);
            LicenseApi licenseApi = builder.build().create(LicenseApi.class);
            String authToken = "Bearer " + new Secrets().getLicenseServerApiKey(context.getPackageName());
            Response<License> response = licenseApi.fetchLicense(authToken, purchaseCode, url).execute();
            // checkLicense either returns, throws LicenseValidationException (rethrown below) or
            // throws something else, which sends control to the fallback server.
            license = checkLicense(response);
        } catch (LicenseValidationException x) {
            // the license was rejected
            throw x;
        } catch (Exception e) {
            // Reached on network or parsing errors and unaccepted status codes; the fallback uses
            // the same client and Gson converter but its own URL, key and query-style API.
            try {
                // connect to the fallback server
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl(new Secrets().getLicenseFallbackServerUrl(context.getPackageName()));
                OkHttpClient client = AppHelper.getHttpClient();
                Objects.requireNonNull(client, "client == null");
                builder.client(client);
                Gson gson = new Gson();
                GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);
                builder.addConverterFactory(converterFactory);
                FallbackLicenseApi licenseApi = builder.build().create(FallbackLicenseApi.class);
                String authToken = "Bearer " + new Secrets().getLicenseFallbackServerApiKey(context.getPackageName());
                Response<License> response = licenseApi.fetchLicense(authToken, purchaseCode, url).execute();
                license = checkLicense(response);
            } catch (LicenseValidationException x) {
                // the license was rejected
                throw x;
            } catch (Exception x) {
                // Any fallback failure that is not a rejection is replaced by this user-facing
                // message, and the original cause is dropped.
                throw new Exception("We're unable to validate your license right now. " +
                        "Please try again later.");
            }
        }
        long interval;
        Calendar cal = Calendar.getInstance();
        // Example: a license sold eight months ago gives soldAt plus six months two months in the
        // past, so the interval is 15 days; one sold two months ago gets 7.
        cal.setTime(license.soldAt);
        cal.add(Calendar.MONTH, 6);
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            // sold more than six months ago: verify again in 15 days
            interval = TimeUnit.DAYS.toMillis(15);
        } else {
            // verify again in 7 days
            interval = TimeUnit.DAYS.toMillis(7);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next call in this process sees the new check time.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_VERIFY_AT, System.currentTimeMillis() + interval);
        editor.putString(PREF_PURCHASE_CODE, purchaseCode);
        editor.apply();
    }
}
