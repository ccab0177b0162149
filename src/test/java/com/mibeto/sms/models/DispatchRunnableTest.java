/*
 * Drives DispatchRunnable, which takes a target, a case number and an argument and runs the action
 * that case selects. The tests cover these cases: 7 for the serial executor wrapper, 3 for
 * installing an optional provider, 4 for a lazy set, 6 for completing a future, 17 for completing
 * a task, 10 for a barcode scan result, 8 for cancelling work by UUID, and 99, an unknown case,
 * for stopping work by token.
 */
package com.mibeto.sms.models;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ImageFormat;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import components.LazyValueSet;
import components.OptionalValueProvider;
import inject.ValueProvider;
import messaging.TokenSource;
import model.WorkId;
import scanner.BarcodeResult;
import scanner.CaptureManager;
import scanner.RawImageData;
import scanner.SourceData;
import scheduler.WorkScheduler;
import support.ValueHolder;
import utils.SerialExecutor;
import work.Processor;
import work.StartStopToken;
import work.WorkManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DispatchRunnableTest {

    /**
     * Shared command that always throws, used to check that a failure does not stall the queue.
     */
    private static final Runnable THROWING = () -> {
        throw new IllegalStateException("boom");
    };

    @Test
    public void serialExecutorMovesOnAfterAThrowingCommand() {
        List<Runnable> backing = new ArrayList<>();
        List<String> ran = new ArrayList<>();
        // The backing executor only records what it receives, so the test decides when each
        // command runs.
        SerialExecutor executor = new SerialExecutor(backing::add);
        executor.execute(THROWING);
        executor.execute(() -> ran.add("second"));
        // The second command stays queued while the first one is still outstanding.
        assertEquals(1, backing.size());
        assertThrows(IllegalStateException.class, () -> backing.get(0).run());
        // This entry exists only because running the first one handed the next command over even
        // though it threw.
        backing.get(1).run();
        assertEquals(List.of("second"), ran);
        // Case 7 is the same wrapper with target and argument swapped.
        executor.execute(() -> ran.add("third"));
        executor.execute(() -> ran.add("fourth"));
        // The wrapper throws from THROWING and still hands the queued fourth command to the
        // backing executor, which brings the count to 4.
        assertThrows(IllegalStateException.class, () -> new DispatchRunnable(executor, 7, THROWING).run());
        assertEquals(4, backing.size());
    }

    @Test
    public void providersAreInstalledOnceAndQueuedUntilValuesExist() {
        OptionalValueProvider optional = new OptionalValueProvider();
        List<Object> handed = new ArrayList<>();
        optional.handler = provider -> handed.add(provider.get());
        // Case 3 installs the provider, passes it once to the waiting handler and then clears the
        // handler.
        new DispatchRunnable(optional, 3, (ValueProvider<String>) () -> "first").run();
        assertNull(optional.handler);
        assertEquals(List.of("first"), handed);
        // Once a provider is installed, a second install throws, and the first value is kept.
        assertThrows(IllegalStateException.class,
                () -> new DispatchRunnable(optional, 3, (ValueProvider<String>) () -> "second").run());
        assertEquals("first", optional.get());

        LazyValueSet set = new LazyValueSet();
        // While the set's values are not yet built, the provider is queued and values stays null.
        new DispatchRunnable(set, 4, (ValueProvider<String>) () -> "queued").run();
        assertNull(set.values);
        // get builds the values from the queued providers.
        assertEquals(Set.of("queued"), set.get());
        // Once values exist, a new provider's value is added to them directly.
        new DispatchRunnable(set, 4, (ValueProvider<String>) () -> "late").run();
        assertEquals(Set.of("queued", "late"), set.values);
    }

    @Test
    public void valuesAndFailuresLandInTheirFutureOrTask() throws Exception {
        ValueHolder holder = new ValueHolder();
        ResolvableFuture<Object> done = ResolvableFuture.create();
        holder.value = done;
        // Case 6 calls the callable and completes the future held in holder with the result.
        new DispatchRunnable((Callable<String>) () -> "value", 6, holder).run();
        assertEquals("value", done.get());

        IOException error = new IOException("offline");
        ResolvableFuture<Object> failed = ResolvableFuture.create();
        holder.value = failed;
        new DispatchRunnable((Callable<String>) () -> { throw error; }, 6, holder).run();
        // The thrown exception becomes the future's failure, and get wraps it in
        // ExecutionException.
        ExecutionException thrown = assertThrows(ExecutionException.class, failed::get);
        assertSame(error, thrown.getCause());

        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        // Case 17 puts the TokenSource's exception into the task.
        new DispatchRunnable((TokenSource) () -> { throw error; }, 17, source).run();
        assertSame(error, source.getTask().getException());
    }

    @Test
    public void barcodeResultBecomesAScanIntent() {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).get();
        CaptureManager manager = new CaptureManager(activity);
        manager.returnBarcodeImagePath = true;
        ValueHolder holder = new ValueHolder();
        holder.value = manager;
        Result result = new Result("hello", new byte[] {1, 2}, null, BarcodeFormat.QR_CODE);
        result.putMetadata(ResultMetadataType.ORIENTATION, 90);
        result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, "M");
        result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, List.of(new byte[] {3}, new byte[] {4}));
        // A 4 by 4 NV21 frame needs 4*4*3/2 = 24 bytes: a 16-byte luma plane plus 8 bytes of
        // chroma.
        SourceData frame = new SourceData(new RawImageData(new byte[4 * 4 * 3 / 2], 4, 4), ImageFormat.NV21, 90);

        new DispatchRunnable(holder, 10, new BarcodeResult(result, frame)).run();

        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(activity).getResultCode());
        Intent intent = shadowOf(activity).getResultIntent();
        assertEquals("com.google.zxing.client.android.SCAN", intent.getAction());
        assertEquals("hello", intent.getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", intent.getStringExtra("SCAN_RESULT_FORMAT"));
        assertArrayEquals(new byte[] {1, 2}, intent.getByteArrayExtra("SCAN_RESULT_BYTES"));
        assertEquals(90, intent.getIntExtra("SCAN_RESULT_ORIENTATION", 0));
        assertEquals("M", intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"));
        // Each byte segment becomes its own extra, suffixed with its index, here _0 and _1.
        assertArrayEquals(new byte[] {3}, intent.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_0"));
        assertArrayEquals(new byte[] {4}, intent.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_1"));
        // Because returnBarcodeImagePath is true, the frame is written to a file and its path is
        // added as an extra.
        assertTrue(new File(intent.getStringExtra("SCAN_RESULT_IMAGE_PATH")).length() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownTaskTypeStopsTheWorkAndCancelStopsItById() {
        WorkManagerImpl workManager = new WorkManagerImpl();
        Processor processor = workManager.processor;
        List<String> ended = new ArrayList<>();
        processor.executionListeners.add((id, reschedule) -> ended.add(id.id + " " + reschedule));
        FutureTask<Void> work = new FutureTask<>(() -> null);
        // Registers work as running under the id w1, so that stopping by that id can find it.
        processor.running.put("w1", work);

        // Case 99 is not a known case, and here it stops the token's work: the task is cancelled
        // and listeners are told not to reschedule.
        new DispatchRunnable(new WorkScheduler(processor), 99, new StartStopToken(new WorkId("w1"))).run();
        assertTrue(work.isCancelled());
        assertEquals(List.of("w1 false"), ended);

        UUID id = UUID.randomUUID();
        FutureTask<Void> other = new FutureTask<>(() -> null);
        processor.running.put(id.toString(), other);
        // Case 8 cancels the work whose key is the string form of the UUID.
        new DispatchRunnable(workManager, 8, id).run();
        assertTrue(other.isCancelled());
    }
}
