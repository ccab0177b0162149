// Stand-in for a thread factory whose threads run with a set priority and StrictMode policy.
package concurrent;

import android.os.StrictMode;

import com.mibeto.sms.models.DispatchRunnable;

import java.util.concurrent.ThreadFactory;

public final class CustomThreadFactory implements ThreadFactory {

    public final String name;
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public CustomThreadFactory(String name, int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.name = name;
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(new DispatchRunnable(this, 5, runnable), name);
    }
}
