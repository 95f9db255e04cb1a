package unnamed;

import java.io.IOException;
import java.util.List;

/** Listener for receiving frames. */
 public interface FrameListener {
   /**
    * The no-op listener still consumes each data frame. Skipping exactly length bytes keeps the
    * source lined up on the next frame.
    */
   FrameListener DEFAULT = new FrameListener() {
    @Override public boolean onData(int streamId, BufferSource source, int length, boolean endStream) throws IOException {
     source.skip(length);
     return true;
    }

    @Override public void onReset(int streamId, ErrorFrame errorFrame) {
    }

    @Override public boolean onHeaders(int streamId, List<Header> responseHeaders) {
     return true;
    }

    @Override public boolean onTrailers(int streamId, List<Header> responseHeaders, boolean last) {
     return true;
    }
   };

  void onReset(int streamId, ErrorFrame errorCode);

  boolean onHeaders(int streamId, List<Header> responseHeaders);

  boolean onTrailers(int streamId, List<Header> responseHeaders, boolean last);

  /**
   * length bytes of bufferSource belong to this frame, and DEFAULT skips all of them.
   */
  boolean onData(int streamId, BufferSource bufferSource, int length, boolean last) throws IOException;
 }
