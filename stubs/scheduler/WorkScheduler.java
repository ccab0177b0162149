// Stand-in for the work-runtime scheduler, whose launcher stops work through the processor.
package scheduler;

import work.Processor;
import work.StartStopToken;

public final class WorkScheduler {

    public final Launcher launcher;

    public WorkScheduler(Processor processor) {
        launcher = new Launcher(processor);
    }

    public static final class Launcher {

        private final Processor processor;

        Launcher(Processor processor) {
            this.processor = processor;
        }

        /**
         * The stop reason is ignored here, unlike WorkManager, which hands it to the processor.
         */
        public void stopWork(StartStopToken token, int reason) {
            processor.stopWork(token.workId.id);
        }
    }
}
