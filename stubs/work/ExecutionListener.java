// Stand-in for the work-runtime listener told when a piece of work has ended.
package work;

import model.WorkId;

public interface ExecutionListener {
    void onExecuted(WorkId id, boolean needsReschedule);
}
