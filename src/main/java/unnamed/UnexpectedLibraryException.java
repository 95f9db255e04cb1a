/*
 * Unchecked exception that wraps a cause under a fixed message blaming non-Glide code.
 */
package unnamed;

public final class UnexpectedLibraryException extends RuntimeException {
    public static final long serialVersionUID = -7530898992688511851L;

    public UnexpectedLibraryException(Throwable cause) {
        super("Unexpected exception thrown by non-Glide code", cause);
    }
}
