package unnamed;


import okhttp3.Call;
import okhttp3.Request;
/**
 * Creates a {@link Call} for a request.
 */
public interface ResultFactory {

    /**
     * Builds the Call for request r.
     */
    public Call create(Request r);

}
