/*
 * Runs one of many unrelated small jobs, picked by an integer tag, so a single Runnable class can
 * be posted to executors and handlers. The constructor only stores a target and an argument, whose
 * real types depend on taskType. run() casts both and performs the job, so a mismatched pair fails
 * with ClassCastException only when the job runs. The jobs cover message status updates,
 * constraint listeners, lazy providers, thread setup, futures, serial executors, work
 * cancellation, barcode results, login and token fetching. Tags 4 and 18 call private helpers, and
 * any tag outside 0 to 18 takes the default branch, which stops work.
 */
package com.mibeto.sms.models;

import android.app.Activity;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.mibeto.sms.ui.LoginActivity;
import com.mibeto.sms.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import helpers.AppHelper;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import callbacks.TaskCallback;
import components.LazyValueSet;
import components.OptionalValueProvider;
import concurrent.CustomThreadFactory;
import androidx.concurrent.futures.ResolvableFuture;
import constraints.ConstraintListener;
import androidx.core.content.res.ResourcesCompat.FontCallback;
import inject.ValueProvider;
import app.ui.listeners.MainRequestCallback;
import messaging.IntentProcessor;
import messaging.TokenSource;
import model.WorkId;
import scanner.BarcodeResult;
import scanner.CaptureManager;
import scanner.RawImageData;
import scanner.SourceData;
import scheduler.WorkScheduler;
import support.ValueHolder;
import com.google.android.gms.tasks.TaskCompletionSource;
import trackers.ConstraintTracker;
import utils.SerialExecutor;
import utils.WorkCanceller;
import work.ExecutionListener;
import work.Processor;
import work.StartStopToken;
import work.WorkManagerImpl;

public final class DispatchRunnable implements Runnable {

    /**
     * Selects the branch in run(); target and argument must match the types that this tag's case
     * casts them to.
     */
    public final int taskType;
    public final Object target;
    public final Object argument;

    /**
     * The parameter order is target, tag, argument, which differs from the field order; nothing is
     * checked here, so a wrong pairing only shows when run() casts.
     */
    public DispatchRunnable(Object target, int taskType, Object argument) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Both locals are used only by case 10: imagePath stays null unless the barcode image was
        // written, and segmentIndex numbers the byte segment extras from 0.
        String imagePath = null;
        int segmentIndex = 0;
        switch (taskType) {
            case 0: {
                List messages = (List) target;
                Message.markStatusDelivered((Context) argument, messages);
                return;
            }
            case 1: {
                Iterable listeners = (List) target;
                ConstraintTracker tracker = (ConstraintTracker) argument;
                // currentState is read again for each listener, not once before the loop.
                for (ConstraintListener listener : (Iterable<ConstraintListener>) listeners) {
                    listener.onConstraintChanged(tracker.currentState);
                }
                return;
            }
            case 2:
                ((FontCallback) target).onFontRetrieved((Typeface) argument);
                return;
            case 3: {
                OptionalValueProvider optionalProvider = (OptionalValueProvider) target;
                ValueProvider provider = (ValueProvider) argument;
                // Once delegate has left EMPTY, any later call throws. The handler is taken and
                // cleared under the same lock that installs the provider, then handed the provider.
                if (optionalProvider.delegate != OptionalValueProvider.EMPTY) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                Consumer<ValueProvider<?>> pending;
                synchronized (optionalProvider) {
                    pending = optionalProvider.handler;
                    optionalProvider.handler = null;
                    optionalProvider.delegate = provider;
                }
                if (pending != null) {
                    pending.accept(provider);
                }
                return;
            }
            case 4:
                addPendingResult();
                return;
            case 5: {
                // Prepares the worker thread, then runs the wrapped task. It sets the factory's
                // Android thread priority and, only when the factory has one, its StrictMode
                // policy; both are thread settings and stay in effect after delegate returns.
                CustomThreadFactory factory = (CustomThreadFactory) target;
                Runnable delegate = (Runnable) argument;
                android.os.Process.setThreadPriority(factory.priority);
                StrictMode.ThreadPolicy policy = factory.threadPolicy;
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy);
                }
                delegate.run();
                return;
            }
            case 6: {
                // Completes the future held in the ValueHolder with the callable's return value.
                // Any Exception it throws is stored on the future instead of propagating, while an
                // Error still propagates.
                Callable callable = (Callable) target;
                ResolvableFuture future = (ResolvableFuture) ((ValueHolder) argument).value;
                try {
                    future.set(callable.call());
                } catch (Exception e) {
                    future.setException(e);
                }
                return;
            }
            case 7: {
                // scheduleNext runs in finally, so the executor moves on to its next task even
                // when command throws; the exception still propagates afterwards.
                SerialExecutor executor = (SerialExecutor) target;
                Runnable command = (Runnable) argument;
                try {
                    command.run();
                } finally {
                    executor.scheduleNext();
                }
                return;
            }
            case 8: {
                // The UUID is passed as its string form, the 36-character hyphenated text, because
                // cancelById takes a String id.
                WorkManagerImpl workManager = (WorkManagerImpl) target;
                String id = ((UUID) argument).toString();
                WorkCanceller.cancelById(workManager, id);
                return;
            }
            case 9: {
                // Same as case 7 with the roles swapped: here target is the command and argument
                // is the executor.
                Runnable command = (Runnable) target;
                SerialExecutor executor = (SerialExecutor) argument;
                try {
                    command.run();
                } finally {
                    executor.scheduleNext();
                }
                return;
            }
            case 10: {
                // Turns a decoded barcode into the result Intent for the capture activity. When
                // the manager asks for the image path, the frame is first rebuilt as a JPEG,
                // shrunk, rotated and saved to the cache directory.
                ValueHolder holder = (ValueHolder) target;
                BarcodeResult barcodeResult = (BarcodeResult) argument;
                Result result = barcodeResult.result;
                CaptureManager manager = (CaptureManager) holder.value;
                CaptureActivity activity = manager.activity;
                if (manager.returnBarcodeImagePath) {
                    SourceData sourceData = barcodeResult.sourceData;
                    RawImageData imageData = sourceData.data;
                    int rotation = sourceData.rotation;
                    // The rectangle covers the whole frame, so compressToJpeg encodes every pixel,
                    // at quality 90.
                    Rect rect = new Rect(0, 0, imageData.width, imageData.height);
                    YuvImage image = new YuvImage(imageData.data, sourceData.imageFormat, imageData.width,
                            imageData.height, null);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    image.compressToJpeg(rect, 90, stream);
                    byte[] jpegBytes = stream.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 2 halves each side on decode: a 1920x1080 frame becomes a
                    // 960x540 bitmap, a quarter of the pixels.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
                    // Rotation is applied after downsampling; a 90 degree rotation gives a bitmap
                    // with width and height swapped, for example 540x960.
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                                false);
                    }
                    // On IOException only a warning is logged and imagePath stays null, so the
                    // Intent is still returned, just without the image path extra.
                    try {
                        File file = File.createTempFile("barcodeimage", ".jpg", activity.getCacheDir());
                        FileOutputStream fileStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
                        fileStream.close();
                        imagePath = file.getAbsolutePath();
                    } catch (IOException e) {
                        Log.w("i", "Unable to create temporary file and store bitmap! " + e);
                    }
                }
                // The action and the SCAN_RESULT keys follow the ZXing scan intent names, so a
                // caller reads the text, format and optional data under those keys.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra("SCAN_RESULT", result.getText());
                intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
                byte[] rawBytes = result.getRawBytes();
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }
                // Each metadata extra is added only when its key is present, and a null metadata
                // map skips them all.
                Map metadata = result.getResultMetadata();
                if (metadata != null) {
                    ResultMetadataType extensionKey = ResultMetadataType.UPC_EAN_EXTENSION;
                    if (metadata.containsKey(extensionKey)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata.get(extensionKey).toString());
                    }
                    Number orientation = (Number) metadata.get(ResultMetadataType.ORIENTATION);
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
                    }
                    String errorCorrectionLevel = (String) metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel);
                    }
                    // Segments are numbered in iteration order: two segments give
                    // SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1.
                    Iterable segments = (Iterable) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
                    if (segments != null) {
                        for (byte[] segment : (Iterable<byte[]>) segments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + segmentIndex, segment);
                            segmentIndex++;
                        }
                    }
                }
                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath);
                }
                // The result is set before manager.finish(), so it is in place when the activity
                // closes and reports back.
                activity.setResult(Activity.RESULT_OK, intent);
                manager.finish();
                return;
            }
            case 11: {
                // Once a token is available, this sends the login request for the LoginActivity
                // that owns the callback, using its server URL, the device ID and its API key. The
                // reply goes to a new TaskCallback with tag 10 that wraps this callback.
                TaskCallback callback = (TaskCallback) target;
                String token = (String) argument;
                LoginActivity activity = (LoginActivity) callback.owner;
                AppHelper.getApiService(activity.serverUrl)
                        .login(AppHelper.getDeviceId(activity.getApplicationContext()), activity.apiKey, token)
                        .enqueue(new TaskCallback(10, callback));
                return;
            }
            case 12: {
                // Shows the failure's message on the owning LoginActivity; getMessage may return
                // null, and that null is passed on as is.
                TaskCallback callback = (TaskCallback) target;
                Throwable error = (Exception) argument;
                LoginActivity activity = (LoginActivity) callback.owner;
                String message = error.getMessage();
                activity.showError(message);
                return;
            }
            case 13: {
                MainRequestCallback callback = (MainRequestCallback) target;
                // Reports the I/O failure's message through MainActivity.showStatus, with the
                // boolean argument set to true.
                Throwable error = (IOException) argument;
                MainActivity.showStatus(callback.activity, true, error.getMessage());
                return;
            }
            case 14: {
                // jobFinished with false as the reschedule flag tells the system the job is done
                // and should not be retried.
                JobService service = (JobInfoSchedulerService) target;
                JobParameters params = (JobParameters) argument;
                service.jobFinished(params, false);
                return;
            }
            case 15:
                ((IntentProcessor) target).process((Intent) argument);
                return;
            case 16: {
                // blockingGetToken blocks, so this runs on the executing thread and completes the
                // task source with the token, or with any Exception thrown.
                FirebaseMessaging messaging = (FirebaseMessaging) target;
                TaskCompletionSource source = (TaskCompletionSource) argument;
                try {
                    source.setResult(messaging.blockingGetToken());
                } catch (Exception e) {
                    source.setException(e);
                }
                return;
            }
            case 17: {
                TokenSource tokenSource = (TokenSource) target;
                TaskCompletionSource source = (TaskCompletionSource) argument;
                try {
                    // Same as case 16: a failure ends up on source.getTask().
                    source.setResult(tokenSource.fetch());
                } catch (Exception e) {
                    source.setException(e);
                }
                return;
            }
            case 18:
                dispatchCallbacks();
                return;
            default: {
                // Stops the work tied to the token through the scheduler's launcher, passing the
                // value 3 as the second argument.
                WorkScheduler scheduler = (WorkScheduler) target;
                StartStopToken token = (StartStopToken) argument;
                scheduler.launcher.stopWork(token, 3);
                return;
            }
        }
    }

    private final void dispatchCallbacks() {
        // Notifies every registered execution listener about the given work id, passing false as
        // the second argument. The loop runs while holding dispatcher.lock, so other code that
        // takes the same lock cannot change the list mid-loop; the size is read once before the
        // loop.
        Processor dispatcher = (Processor) this.target;
        WorkId workId = (WorkId) this.argument;

        synchronized (dispatcher.lock) {
            ArrayList callbacks = dispatcher.executionListeners;
            int count = callbacks.size();

            for (int i = 0; i < count; i++) {
                Object callback = callbacks.get(i);
                ExecutionListener listener = (ExecutionListener) callback;
                listener.onExecuted(workId, false);
            }

        }
    }

    private final void addPendingResult() {
        // Adds a provider to a lazily filled set. While values is still null, the provider is
        // queued in providers; once values exists, the provider is evaluated at once and only its
        // result is added. Both branches run under the set's own monitor.
        LazyValueSet lazySet = (LazyValueSet) this.target;
        ValueProvider provider = (ValueProvider) this.argument;
        synchronized (lazySet) {
            if (lazySet.values == null) {
                lazySet.providers.add(provider);
                return;
            }
            lazySet.values.add(provider.get());
        }
    }
}
