package unnamed;


import okhttp3.Call;
import okhttp3.Request;
/**
 * Creates a {@link Producer} for a request.
 */
public interface ResultFactory {

    /**
     * Builds the Producer for request r.
     */
    public Call create(Request r);

}
