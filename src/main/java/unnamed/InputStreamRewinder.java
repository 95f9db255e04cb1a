package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the same stream be read again from its start.
 */
public final class InputStreamRewinder implements Fetcher<InputStream> {
    
    public final PooledStream rewindableStream;
    
    public InputStreamRewinder(InputStream is, ValueStore byteArrayPool) {
        rewindableStream = new PooledStream(is, byteArrayPool);
        // 5 * 1024 * 1024 = 5,242,880 bytes. By the InputStream mark contract, a rewind is only
        // guaranteed while reads since the mark stay within this.
        rewindableStream.mark(5 * 1024 * 1024);
    }
    
    @Override
    public void cleanup() {
        rewindableStream.release();
    }
    
    @Override
    public InputStream rewind() throws IOException {
        // Returns to the mark set in the constructor.
        rewindableStream.reset();
        return rewindableStream;
    }
    
    public static final class RewinderFactory implements Fetcher.FetcherFactory<InputStream> {
        public final ValueStore bytePool;
        
        public RewinderFactory(ValueStore byteArrayPool) {
            bytePool = byteArrayPool;
        }
        
        @Override
        public Fetcher<InputStream> build(InputStream is) {
            return new InputStreamRewinder(is, bytePool);
        }
        
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }
    }
}
