// Stand-in for the helper that closes an ExecutorService where it is not AutoCloseable: shut down, wait for its tasks.
package concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class ExecutorCloser {

    public static void close(ExecutorService executor) {
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // Returns here, unlike ExecutorService.close, which keeps waiting.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
