// Stand-in for the work-runtime token that starts and stops one piece of work.
package work;

import model.WorkId;

public final class StartStopToken {

    public final WorkId workId;

    public StartStopToken(WorkId workId) {
        this.workId = workId;
    }
}
