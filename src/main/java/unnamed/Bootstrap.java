package unnamed;

/**
 * Made once when ImageUtils is first used; it holds nothing.
 */
public class Bootstrap {
}
