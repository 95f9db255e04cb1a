package unnamed;

import java.io.IOException;
import java.util.List;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okhttp3.internal.http2.PushObserver;
import okio.BufferedSource;

/** Listener for receiving frames. */
 public interface FrameListener extends PushObserver {
   /**
    * DEFAULT refuses every push, yet consumes each data frame. Skipping exactly length bytes keeps the
    * source lined up on the next frame.
    */
   FrameListener DEFAULT = new FrameListener() {
    @Override public boolean onData(int streamId, BufferedSource source, int length, boolean endStream) throws IOException {
     source.skip(length);
     return true;
    }

    @Override public void onReset(int streamId, ErrorCode errorFrame) {
    }

    @Override public boolean onRequest(int streamId, List<Header> responseHeaders) {
     return true;
    }

    @Override public boolean onHeaders(int streamId, List<Header> responseHeaders, boolean last) {
     return true;
    }
   };

  void onReset(int streamId, ErrorCode errorCode);

  boolean onRequest(int streamId, List<Header> responseHeaders);

  boolean onHeaders(int streamId, List<Header> responseHeaders, boolean last);

  /**
   * length bytes of bufferSource belong to this frame, and DEFAULT skips all of them.
   */
  boolean onData(int streamId, BufferedSource bufferSource, int length, boolean last) throws IOException;
 }
