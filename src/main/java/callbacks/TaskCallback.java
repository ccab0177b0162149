/*
 * Plays one of two roles, chosen by its owner. As the push-token listener of a LoginActivity, it
 * passes the token or error to DispatchRunnable with codes 11 and 12. As the Retrofit callback for
 * the login call, it reaches the activity through owner.owner. That cast requires the owner to be
 * a TaskCallback whose own owner is a LoginActivity. A successful login stores the server URL, API
 * key and device id in PREF_SETTINGS and closes the activity with RESULT_OK.
 */
package callbacks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.mibeto.sms.models.ApiResponse;
import com.mibeto.sms.models.DispatchRunnable;
import com.mibeto.sms.ui.LoginActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Type 10 handles the login reply, its owner being the token callback. Any other type listens for
 * the push token of the LoginActivity that owns it.
 */
public final class TaskCallback implements OnSuccessListener, OnFailureListener, Callback
{
    public final int type;
    public final Object owner;

    public TaskCallback(final int type, final Object owner)
    {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onSuccess(final Object token)
    {
        // The login request is built off the main thread.
        new Thread(new DispatchRunnable(this, 11, token)).start();
    }

    @Override
    public final void onFailure(final Exception e)
    {
        // Unlike onSuccess, the failure is dispatched directly on the calling thread.
        new DispatchRunnable(this, 12, e).run();
    }

    @Override
    public final void onResponse(final Call call, final Response response)
    {
        final LoginActivity activity = (LoginActivity) ((TaskCallback) owner).owner;
        final ApiResponse payload = (ApiResponse) response.body();
        // An HTTP error or an empty body shows the status code and message, for example "401
        // Unauthorized"; a body whose success flag is false shows the server's own error message
        // instead.
        if(!response.isSuccessful() || payload == null)
        {
            activity.showError(response.code() + " " + response.message());
        }
        else if(!payload.getSuccess())
        {
            activity.showError(payload.getError().getMessage());
        }
        else
        {
            final SharedPreferences.Editor editor = activity.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE).edit();
            editor.putString("PREF_SERVER_URL", activity.serverUrl);
            editor.putString("PREF_API_KEY", activity.apiKey);
            editor.putInt("PREF_DEVICE_ID", payload.getData().getDevice().getDeviceId());
            editor.apply();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    @Override
    public final void onFailure(final Call call, final Throwable e)
    {
        final LoginActivity activity = (LoginActivity) ((TaskCallback) owner).owner;
        activity.showError(e.getMessage());
    }
}
