package unnamed;

import java.util.HashMap;
import java.util.Map;

public class FactoryRegistry {
    public final Map<Class<?>, sw.a<?>> factories = new HashMap<>();

    /**
     * Its a() throws, so it must never be passed to register.
     */
    public static final sw.a<?> defaultFactory = new sw.a<Object>() {
        @Override
        public sw<Object> a(Object data) {
            return new PassThroughRewinder(data);
        }

        @Override
        public Class<Object> a() {
            throw new UnsupportedOperationException("Not implemented");
        }
    };

    /**
     * One factory per class: registering another for the same class replaces the earlier one.
     */
    public synchronized void register(sw.a<?> factory) {
        factories.put(factory.a(), factory);
    }

    /**
     * An exact class match wins first. Otherwise the first registered factory whose class is a
     * supertype is used, in unspecified HashMap order. Failing both, the pass-through default is
     * used.
     */
    public synchronized <T> sw<T> buildFor(T data) {
        s40.a(data);
        @SuppressWarnings("unchecked")
                sw.a<T> result = (sw.a<T>) factories.get(data.getClass());
        if (result == null) {
            for (sw.a<?> factory : factories.values()) {
                if (factory.a().isAssignableFrom(data.getClass())) {
                    @SuppressWarnings("unchecked")
                            sw.a<T> fetcherFactory = (sw.a<T>) factory;
                    result = fetcherFactory;
                    break;
                }
            }
        }

        if (result == null) {
            result = (sw.a<T>) defaultFactory;
        }
        return result.a(data);
    }

    public static final class PassThroughRewinder implements sw<Object> {
        public final Object data;

        public PassThroughRewinder(Object data) {
            this.data = data;
        }

        @Override
        public Object a() {
            return data;
        }

        @Override
        public void b() {
            // Do nothing.
        }
    }
}
