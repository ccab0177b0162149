// Stand-in for the work manager, reduced to the processor that runs its work.
package work;

public final class WorkManagerImpl {
    public final Processor processor = new Processor();
}
