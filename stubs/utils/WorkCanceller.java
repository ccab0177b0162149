// Stand-in for the work-runtime helper that cancels work by its id.
package utils;

import work.WorkManagerImpl;

public final class WorkCanceller {

    /**
     * This only stops running work, unlike WorkManager, which also records the work as cancelled.
     */
    public static void cancelById(WorkManagerImpl workManager, String id) {
        workManager.processor.stopWork(id);
    }
}
