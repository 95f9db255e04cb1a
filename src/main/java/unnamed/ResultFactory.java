package unnamed;

/**
 * Creates a {@link Producer} for a request.
 */
public interface ResultFactory {

    /**
     * Builds the Producer for request r.
     */
    public Producer create(Request r);

}
