package unnamed;

/**
 * Reports a decode's outcome. A failure carries no metadata.
 */
public interface DecodeCallback {
    void onSuccess(sx<?> decoder, iw key, wx<?> metaData);

    void onFailed(sx<?> decoder, iw key);
}
