// Stand-in for the work-runtime tracker that holds a constraint's current state.
package trackers;

public final class ConstraintTracker<T> {
    public volatile T currentState;
}
