// Stand-in for the component runtime's optional provider: empty until a provider is installed once.
package components;

import inject.ValueProvider;

import java.util.function.Consumer;

public final class OptionalValueProvider implements ValueProvider<Object> {

    public static final ValueProvider<Object> EMPTY = () -> null;

    public volatile ValueProvider<?> delegate = EMPTY;
    public Consumer<ValueProvider<?>> handler;

    @Override
    public Object get() {
        return delegate.get();
    }
}
