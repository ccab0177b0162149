// Stand-in for the work-runtime id of one piece of work.
package model;

public final class WorkId {

    public final String id;

    public WorkId(String id) {
        this.id = id;
    }
}
