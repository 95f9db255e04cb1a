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
        // Only valid dimensions without a size limit are handled.
        if (MediaStoreUtil.isThumbnailSize(width, height) && isUnlimitedSize(options)) {
            return new LoadData<>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(context, uri));
        }
        // Null declines the request, leaving it to other loaders.
        return null;
    }

    public final boolean isUnlimitedSize(Options options) {
        Long size = options.get(VideoDecoder.TARGET_FRAME);
        // A missing SIZE_BYTES option counts as limited; only an explicit -1 passes. The null
        // check guards the unboxing.
        return size != null && size == -1;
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
