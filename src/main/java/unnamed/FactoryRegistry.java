/*
 * Registry that maps data classes to Glide DataRewinder factories. buildFor first looks up the
 * exact class of the data, then falls back to a registered factory whose class is a supertype, and
 * finally to a pass-through rewinder that hands the data back unchanged. register and buildFor are
 * both synchronized on the registry instance, so they share one lock.
 */
package unnamed;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class FactoryRegistry {
    public final Map<Class<?>, DataRewinder.Factory<?>> factories = new HashMap<>();

    /**
     * Fallback for when nothing registered matches. Its getDataClass throws, so it must not be
     * passed to register, which calls getDataClass.
     */
    public static final DataRewinder.Factory<?> defaultFactory = new DataRewinder.Factory<Object>() {
        @Override
        public DataRewinder<Object> build(Object data) {
            return new PassThroughRewinder(data);
        }

        @Override
        public Class<Object> getDataClass() {
            throw new UnsupportedOperationException("Not implemented");
        }
    };

    /**
     * Factories are keyed by their data class, so registering a second factory for the same class
     * replaces the first one.
     */
    public synchronized void register(DataRewinder.Factory<?> factory) {
        factories.put(factory.getDataClass(), factory);
    }

    public synchronized <T> DataRewinder<T> buildFor(T data) {
        Preconditions.checkNotNull(data);
        @SuppressWarnings("unchecked")
                DataRewinder.Factory<T> result = (DataRewinder.Factory<T>) factories.get(data.getClass());
        if (result == null) {
            // HashMap iteration order is unspecified, so when several registered supertypes match,
            // which factory wins is not defined.
            for (DataRewinder.Factory<?> factory : factories.values()) {
                if (factory.getDataClass().isAssignableFrom(data.getClass())) {
                    @SuppressWarnings("unchecked")
                            DataRewinder.Factory<T> fetcherFactory = (DataRewinder.Factory<T>) factory;
                    result = fetcherFactory;
                    break;
                }
            }
        }

        if (result == null) {
            result = (DataRewinder.Factory<T>) defaultFactory;
        }
        return result.build(data);
    }

    /**
     * Returns the same object on every rewind and holds nothing to release, so cleanup has no work
     * to do.
     */
    public static final class PassThroughRewinder implements DataRewinder<Object> {
        public final Object data;

        public PassThroughRewinder(Object data) {
            this.data = data;
        }

        @Override
        public Object rewindAndGet() {
            return data;
        }

        @Override
        public void cleanup() {
            // Do nothing.
        }
    }
}
