// Stand-in for the work-runtime listener told when a constraint's state changes.
package constraints;

public interface ConstraintListener<T> {
    void onConstraintChanged(T state);
}
