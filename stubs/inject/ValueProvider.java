// Stand-in for the dependency-injection provider interface.
package inject;

public interface ValueProvider<T> {
    T get();
}
