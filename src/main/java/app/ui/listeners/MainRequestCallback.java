/*
 * Handles Retrofit responses for the main screen, with the mode choosing the kind of request. Mode
 * 0 handles a logout: it hides the progress, opens the login screen on success and shows a logout
 * error otherwise. Any other mode checks a session: on success it keeps the response's Set-Cookie
 * values on the activity and runs a SessionStartTask on a single-thread executor with a
 * main-looper Handler. Failures caused by bad or truncated JSON show an invalid-response message,
 * and other failures show their own message.
 */
package app.ui.listeners;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.mibeto.sms.R;
import com.mibeto.sms.models.ApiResponse;
import com.mibeto.sms.ui.MainActivity;

import concurrency.ExecutorCloser;

import java.io.EOFException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class MainRequestCallback implements Callback
{
    public final MainActivity activity;
    public final int mode;

    public MainRequestCallback(final MainActivity activity, final int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onResponse(final Call call, final Response response)
    {
        final int mode = this.mode;
        final MainActivity activity = this.activity;
        switch(mode)
        {
            case 0:
            {
                activity.showProgress(false);
                final okhttp3.Response rawResponse = response.raw();
                if(rawResponse.isSuccessful())
                {
                    final ApiResponse payload = (ApiResponse) response.body();
                    // A successful HTTP status with an empty body shows nothing.
                    if(payload != null)
                    {
                        if(payload.getSuccess())
                        {
                            activity.openLoginScreen();
                        }
                        else
                        {
                            // An API-level failure shows the server's own error message.
                            MainActivity.showLogoutError(activity, payload.getError().getMessage());
                        }
                    }
                }
                else
                {
                    MainActivity.showLogoutError(activity, rawResponse.code() + " " + rawResponse.message());
                }
                return;
            }
            default:
            {
                final okhttp3.Response rawResponse = response.raw();
                if(rawResponse.isSuccessful())
                {
                    final ApiResponse payload = (ApiResponse) response.body();
                    if(payload != null)
                    {
                        if(payload.getSuccess())
                        {
                            // Each Set-Cookie header becomes one list entry; CookieSyncCallback
                            // later installs these in the WebView for the server's origin.
                            activity.cookies = rawResponse.headers().values("set-cookie");
                            // A new executor is created for each successful response and closed
                            // before this method returns.
                            final ExecutorService executor = Executors.newSingleThreadExecutor();
                            try
                            {
                                final Handler handler = new Handler(Looper.getMainLooper());
                                executor.execute(new SessionStartTask(this, handler, payload));
                            }
                            catch(final Throwable e)
                            {
                                if(executor != null)
                                {
                                    try
                                    {
                                        if(executor instanceof AutoCloseable)
                                        {
                                            ((AutoCloseable) executor).close();
                                        }
                                        else
                                        {
                                            ExecutorCloser.close(executor);
                                        }
                                    }
                                    catch(final Throwable closeError)
                                    {
                                        e.addSuppressed(closeError);
                                    }
                                }
                                throw e;
                            }
                            // Where ExecutorService is AutoCloseable, close shuts the executor
                            // down and waits for the submitted task to finish; otherwise
                            // ExecutorCloser is used.
                            if(executor instanceof AutoCloseable)
                            {
                                try
                                {
                                    ((AutoCloseable) executor).close();
                                }
                                catch(final Exception closeError)
                                {
                                    // close declares Exception, so a checked error is passed
                                    // through rethrow and thrown unchanged.
                                    throw rethrow(closeError);
                                }
                            }
                            else
                            {
                                ExecutorCloser.close(executor);
                            }
                        }
                        else
                        {
                            // Example: a code of 403 shows a connection error with the server's
                            // message, while 401 or 400 sends the user back to the login screen.
                            if(payload.getError().getCode() > HttpURLConnection.HTTP_UNAUTHORIZED)
                            {
                                MainActivity.showConnectionError(activity, false, payload.getError().getMessage());
                            }
                            else
                            {
                                activity.openLoginScreen();
                            }
                        }
                    }
                }
                else
                {
                    MainActivity.showConnectionError(activity, false, rawResponse.code() + " " + rawResponse.message());
                }
            }
        }
    }

    @Override
    public final void onFailure(final Call call, final Throwable e)
    {
        final int mode = this.mode;
        final MainActivity activity = this.activity;
        switch(mode)
        {
            case 0:
            {
                // These exception types come from a body that is not valid JSON, has the wrong
                // shape or ends early.
                if(e instanceof MalformedJsonException || e instanceof JsonSyntaxException || e instanceof IllegalStateException || e instanceof EOFException)
                {
                    MainActivity.showLogoutError(activity, activity.getString(R.string.error_invalid_response));
                }
                else
                {
                    MainActivity.showLogoutError(activity, e.getMessage());
                }
                return;
            }
            default:
            {
                // Cancelled calls, such as the one the logout dialog cancels, end silently.
                if(call.isCanceled())
                {
                    // Cancelled requests are not reported
                }
                else
                {
                    if(e instanceof MalformedJsonException || e instanceof JsonSyntaxException || e instanceof IllegalStateException || e instanceof EOFException)
                    {
                        MainActivity.showConnectionError(activity, false, activity.getString(R.string.error_invalid_response));
                    }
                    else
                    {
                        // true is passed only for failures outside JSON parsing; parsing failures
                        // and HTTP errors pass false.
                        MainActivity.showConnectionError(activity, true, e.getMessage());
                    }
                }
            }
        }
    }

    // Rethrows any throwable without wrapping it or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        // The cast to T is erased, so the original throwable itself is thrown. The declared
        // RuntimeException return lets callers write throw rethrow(...) so the compiler sees that
        // the branch ends.
        throw (T) thrown;
    }
}
