// Stand-in for a holder of one value handed from one callback to another.
package support;

public final class ValueHolder {
    public Object value;
}
