/*
 * Contract for storing values and reading them back by index as a requested type.
 */
package unnamed;

public interface ValueStore {

    <T> T getStoredValue(int index, Class<T> valueType);

    void clearStore();

    void removeEntry(int index);

    <T> void storeValue(T value);

    <T> T getStoredValueOrDefault(int index, Class<T> valueType);
}
