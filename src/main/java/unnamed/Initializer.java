/*
 * Declares a single no-argument initialize() hook that returns nothing.
 */
package unnamed;

public interface Initializer {
    public void initialize();
}
