// Stand-in for the component runtime's lazy set: queues value providers until its values are first made.
package components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import inject.ValueProvider;

public final class LazyValueSet {

    public Set<ValueProvider<?>> providers = new HashSet<>();
    public Set<Object> values;

    // Makes the values on the first call, resolving every provider queued so far.
    public synchronized Set<Object> get() {
        if (values == null) {
            values = new HashSet<>();
            for (ValueProvider<?> provider : providers) {
                values.add(provider.get());
            }
            providers = null;
        }
        return Collections.unmodifiableSet(values);
    }
}
