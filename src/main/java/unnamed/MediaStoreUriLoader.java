package unnamed;

import android.content.Context;
import android.net.Uri;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

/**
 * A {@link ModelLoader} for converting Media Store Uris to {@link InputStream}s.
 */
public class MediaStoreUriLoader implements ModelLoader<Uri, InputStream> {
    public final Context context;

    public MediaStoreUriLoader(Context context) {
        // The application context is kept rather than the one passed in, so a short-lived context
        // such as an Activity is not retained.
        this.context = context.getApplicationContext();
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // Only thumbnail sizes with no particular video frame asked for are handled.
        if (MediaStoreUtil.isThumbnailSize(width, height) && isDefaultFrame(options)) {
            return new LoadData<>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(context, uri));
        }
        // Null declines the request, leaving it to other loaders.
        return null;
    }

    public final boolean isDefaultFrame(Options options) {
        Long frame = options.get(VideoDecoder.TARGET_FRAME);
        // Without a TARGET_FRAME set, the options give its default, DEFAULT_FRAME. The null check
        // guards the unboxing.
        return frame != null && frame == VideoDecoder.DEFAULT_FRAME;
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUtil.isMediaStoreUri(uri);
    }

    /**
     * Factory for loading {@link InputStream}s from Uris pointing to media store files.
     */
    public static class MediaStoreUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        public final Context context;

        public MediaStoreUriLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreUriLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
