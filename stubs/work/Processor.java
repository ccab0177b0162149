// Stand-in for the work-runtime processor: holds the running work by id and tells its listeners when it stops.
package work;

import com.mibeto.sms.models.DispatchRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import model.WorkId;

public final class Processor {

    public final Object lock = new Object();
    public final ArrayList<ExecutionListener> executionListeners = new ArrayList<>();
    public final Map<String, Future<?>> running = new HashMap<>();

    // Cancels the running work with that id, then tells the listeners it will not be rescheduled.
    public void stopWork(String id) {
        Future<?> work;
        synchronized (lock) {
            work = running.remove(id);
        }
        if (work != null) {
            work.cancel(true);
            new DispatchRunnable(this, 18, new WorkId(id)).run();
        }
    }
}
