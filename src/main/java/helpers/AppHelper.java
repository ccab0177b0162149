/*
 * Lazily builds process-wide singletons and hands them out: an OkHttp client, a Gson mapper and a
 * BoxStore with the sent and received message schemas registered. getApiService builds a new
 * Retrofit service on every call, but each one shares that client and mapper. SIM lookups by slot
 * or by subscription id both go through findSubscription, which reads the active subscriptions
 * into the static cache once and then scans it. The lazy getters and the lookup are synchronized,
 * so concurrent first calls create a single instance.
 */
package helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mibeto.sms.models.ApiService;
import com.mibeto.sms.models.MessageCursor;
import com.mibeto.sms.models.MessageSchema;
import com.mibeto.sms.models.ReceivedMessageCursor;

import io.objectbox.BoxStore;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's shared HTTP client, JSON mapper, server API, message store and SIM lookups.
 */
public final class AppHelper {
    /**
     * Active SIM subscriptions, read once and kept until Message.clearCache empties it.
     */
    public static List<SubscriptionInfo> cache;
    /**
     * Each of these three is null until its getter first runs, and is then reused for the rest of
     * the process.
     */
    private static OkHttpClient httpClient;
    private static Gson gson;
    private static BoxStore boxStore;

    /**
     * Connecting may take up to 30 seconds, and each read may wait up to 60 seconds before the
     * call fails.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * Only fields marked with Expose are mapped, so a Message sends just its status fields.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
        }
        return gson;
    }

    /**
     * Replies to enqueued calls are delivered on the main thread.
     */
    public static ApiService getApiService(String server) {
        // Retrofit hands each callback to this executor, which posts it to the main looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The service is not cached, so each call pays for a new Retrofit instance. Retrofit
        // rejects a base URL whose path does not end in a slash.
        return new Retrofit.Builder()
                .baseUrl(server)
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .callbackExecutor(mainHandler::post)
                .build()
                .create(ApiService.class);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isDefaultSmsApp(Context context) {
        // equals is called on our own package name, so a null default SMS package simply yields
        // false.
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Returns the subscription of the SIM in simSlot, or null when that slot holds none.
     */
    public static Integer getSubscriptionId(Context context, Integer simSlot) {
        // Passing null as the id means only the slot can match.
        final SubscriptionInfo info = findSubscription(context, simSlot, null);
        return info != null ? info.getSubscriptionId() : null;
    }

    public static String getPhoneNumber(Context context, int subscriptionId) {
        // Passing null as the slot means only the subscription id can match.
        final SubscriptionInfo info = findSubscription(context, null, subscriptionId);
        return info != null ? info.getNumber() : null;
    }

    /**
     * Returns the first cached entry whose slot equals simSlot or whose id equals subscriptionId.
     * A null key never matches.
     */
    private static synchronized SubscriptionInfo findSubscription(Context context, Integer simSlot, Integer subscriptionId) {
        if (cache == null) {
            // Without READ_PHONE_STATE it returns null and leaves cache null, so a call made after
            // the permission is granted queries the system again.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            cache = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
            // A null list is not cached, so the next lookup asks SubscriptionManager again.
            if (cache == null) {
                return null;
            }
        }
        // An empty list stays cached and makes every lookup return null until the cache is
        // cleared.
        for (SubscriptionInfo info : cache) {
            if ((simSlot != null && info.getSimSlotIndex() == simSlot)
                    || (subscriptionId != null && info.getSubscriptionId() == subscriptionId)) {
                return info;
            }
        }
        return null;
    }

    public static synchronized BoxStore getBoxStore(Context context) {
        if (boxStore == null) {
            boxStore = new BoxStore();
            // Both schemas are registered once, when the store is created, and each is paired with
            // a factory for its cursor type.
            boxStore.register(MessageSchema.messageSchema, MessageCursor::new);
            boxStore.register(MessageSchema.receivedSchema, ReceivedMessageCursor::new);
        }
        return boxStore;
    }
}
