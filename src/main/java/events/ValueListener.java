package events;

/**
 * Receives each new value of an observed state.
 */
public interface ValueListener
{
    /**
     * Takes the new value untyped, so each listener casts it itself.
     */
    void onChanged(Object value);
}
