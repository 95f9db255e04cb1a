package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.content.res.AssetFileDescriptor;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.FileDescriptorAssetPathFetcher;
import com.bumptech.glide.load.data.StreamAssetPathFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

/**
 * A {@link ModelLoader} that translates an android_asset file uri into an Android asset.
 *
 * @param <Data> The type of data that will be obtained for a given asset (InputStream,
 *               ParcelFileDescriptor etc).
 */
public class AssetUriLoader<Data> implements ModelLoader<Uri, Data> {
    // Length of "file:///android_asset/"
    public static final int ASSET_PREFIX_LENGTH = (ContentResolver.SCHEME_FILE + ":///android_asset/").length();
    public final AssetManager assets;
    public final AssetFetcherFactory<Data> factory;

    public AssetUriLoader(AssetManager assets, AssetFetcherFactory<Data> factory) {
        this.assets = assets;
        this.factory = factory;
    }

    @Override
    public LoadData<Data> buildLoadData(Uri uri, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(uri), factory.createFetcher(assets, uri.toString()
                .substring(ASSET_PREFIX_LENGTH)));
    }

    @Override
    public boolean handles(Uri uri) {
        // Only file uris whose first path segment is android_asset are accepted. The empty check
        // runs first so get(0) cannot throw.
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && !uri.getPathSegments()
                .isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
    }

    /**
     * Factory for producing {@link DataFetcher DataFetchers} for Android assets.
     *
     * @param <Data> The type of data that will be obtained for a given asset (eg. InputStream,
     *               ParcelFileDescriptor etc).
     */
    public interface AssetFetcherFactory<Data> {
        /**
         * Build a new {@link DataFetcher} for the given asset file path.
         */
        DataFetcher<Data> createFetcher(AssetManager asset, String path);
    }

    /**
     * Loads {@link InputStream InputStreams} for assets.
     */
    public static class AssetStreamFactory implements ModelLoaderFactory<Uri, InputStream>, AssetFetcherFactory<InputStream> {
        public final AssetManager assets;

        public AssetStreamFactory(AssetManager assetManager) {
            this.assets = assetManager;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // The factory passes itself as the fetcher factory, so one object supplies both the
            // loader and its fetchers.
            return new AssetUriLoader<>(assets, this);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }

        @Override
        public DataFetcher<InputStream> createFetcher(AssetManager asset, String path) {
            return new StreamAssetPathFetcher(asset, path);
        }
    }

    /**
     * Loads {@link AssetFileDescriptor AssetFileDescriptors} for Android assets.
     */
    public static class AssetFileDescriptorFactory implements ModelLoaderFactory<Uri, AssetFileDescriptor>, AssetFetcherFactory<AssetFileDescriptor> {
        public final AssetManager assets;

        public AssetFileDescriptorFactory(AssetManager assetManager) {
            this.assets = assetManager;
        }

        @Override
        public ModelLoader<Uri, AssetFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
            return new AssetUriLoader<>(assets, this);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }

        @Override
        public DataFetcher<AssetFileDescriptor> createFetcher(AssetManager asset, String path) {
            return new FileDescriptorAssetPathFetcher(asset, path);
        }
    }
}
