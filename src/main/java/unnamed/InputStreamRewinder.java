/*
 * Wraps an input stream in Glide's recyclable buffered stream so Glide can read it, rewind to the
 * start and read it again. The nested factory builds one such rewinder per stream, and all of them
 * share the factory's byte array pool.
 */
package unnamed;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamRewinder implements DataRewinder<InputStream> {
    
    public final RecyclableBufferedInputStream rewindableStream;
    
    public InputStreamRewinder(InputStream is, ArrayPool byteArrayPool) {
        rewindableStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        // Marks the start with a read limit of 5 MiB (5,242,880 bytes); under the InputStream
        // mark/reset contract, a reset is only promised while no more than that has been read
        // since the mark.
        rewindableStream.mark(5 * 1024 * 1024);
    }
    
    @Override
    public void cleanup() {
        rewindableStream.release();
    }
    
    @Override
    public InputStream rewindAndGet() throws IOException {
        // Moves back to the marked start, so each caller gets the same stream from its first byte.
        rewindableStream.reset();
        return rewindableStream;
    }
    
    public static final class RewinderFactory implements DataRewinder.Factory<InputStream> {
        public final ArrayPool bytePool;
        
        public RewinderFactory(ArrayPool byteArrayPool) {
            bytePool = byteArrayPool;
        }
        
        @Override
        public DataRewinder<InputStream> build(InputStream is) {
            return new InputStreamRewinder(is, bytePool);
        }
        
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }
    }
}
