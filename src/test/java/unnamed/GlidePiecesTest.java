/*
 * Drives the app's Glide components directly under Robolectric. Each component is built through
 * its factory or constructor, then fed a model, a stream or a resource the way Glide would feed
 * it. Loaders are checked through handles and buildLoadData, and the fetcher they return is run by
 * the shared fetch helper, which captures whatever reaches the callback. One framework asset is
 * the known data throughout, so delivered bytes can be compared with what AssetManager opens
 * directly. The bitmap tests use their own LruBitmapPool so they can check that resources come
 * from the pool and go back to it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import androidx.core.util.Pools.Pool;
import com.bumptech.glide.Priority;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.data.StreamAssetPathFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.pool.FactoryPools;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Glide pieces, used the way Glide or a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class GlidePiecesTest {
    /** An asset every device has: the framework's own. */
    private static final String ASSET = "images/android-logo-mask.png";
    /**
     * The asset in the android_asset file URI form that the asset loaders are expected to accept.
     */
    private static final Uri ASSET_URI = Uri.parse("file:///android_asset/" + ASSET);
    private final Context context = RuntimeEnvironment.getApplication();
    private final AssetManager assets = context.getAssets();
    /**
     * Empty options, shared by every call that needs no decode settings.
     */
    private final Options options = new Options();

    /** What the fetcher hands to its callback: the data or the failure. */
    private static Object fetch(DataFetcher<?> fetcher) {
        // A one-element array lets the anonymous callback write a value that this method then
        // returns; the value is only seen if the fetcher calls back before loadData returns,
        // otherwise null comes back.
        Object[] result = new Object[1];
        fetcher.loadData(Priority.NORMAL, new DataFetcher.DataCallback<Object>() {
            @Override public void onDataReady(Object data) { result[0] = data; }
            @Override public void onLoadFailed(Exception e) { result[0] = e; }
        });
        return result[0];
    }

    @Test
    public void assetUriLoaderTakesAndroidAssetUrisAndDeliversTheAssetsBytes() throws Exception {
        ModelLoader<Uri, InputStream> streams = new AssetUriLoader.AssetStreamFactory(assets).build(null);
        // A path outside android_asset and a bare root must both be refused, even when the file
        // name is the same.
        assertFalse(streams.handles(Uri.parse("file:///sdcard/" + ASSET)));
        assertFalse(streams.handles(Uri.parse("file:///")));
        assertTrue(streams.handles(ASSET_URI));
        byte[] expected = assets.open(ASSET).readAllBytes();
        // Width and height of 1 are arbitrary here; the fetched stream must hold exactly the
        // asset's bytes.
        assertArrayEquals(expected, ((InputStream) fetch(streams.buildLoadData(ASSET_URI, 1, 1, options).fetcher)).readAllBytes());

        ModelLoader<Uri, AssetFileDescriptor> fds = new AssetUriLoader.AssetFileDescriptorFactory(assets).build(null);
        // The descriptor variant must reach the same bytes through its own input stream.
        AssetFileDescriptor fd = (AssetFileDescriptor) fetch(fds.buildLoadData(ASSET_URI, 1, 1, options).fetcher);
        assertArrayEquals(expected, fd.createInputStream().readAllBytes());
    }

    @Test
    public void resourceUriLoaderLoadsTheResourcesUriThroughItsUriLoader() {
        ModelLoader<Integer, Uri> loader = new ResourceUriLoader.ResourceUriFactory(context.getResources()).build(null);
        // The resource id becomes an android.resource URI of package, type name and entry name,
        // here for the app's app_name string.
        assertEquals(Uri.parse("android.resource://com.veldenex.ludo/string/app_name"),
                fetch(loader.buildLoadData(com.veldenex.ludo.R.string.app_name, 1, 1, options).fetcher));
        // An id the resources cannot resolve yields no load data at all rather than a fetcher that
        // fails.
        assertNull(loader.buildLoadData(0x7f7f7f7f, 1, 1, options));
    }

    @Test
    public void mediaStoreUriLoaderTakesMediaStoreUrisAtThumbnailSizeAndTheDefaultFrame() {
        ModelLoader<Uri, InputStream> loader = new MediaStoreUriLoader.MediaStoreUriLoaderFactory(context).build(null);
        Uri video = Uri.parse("content://media/external/video/media/7");
        assertTrue(loader.handles(video));
        assertFalse(loader.handles(Uri.parse("content://downloads/video/7")));
        assertFalse(loader.handles(ASSET_URI));
        // 512 by 384 is accepted; one pixel more in either dimension, or the original-size marker,
        // gives null.
        assertNotNull(loader.buildLoadData(video, 512, 384, options));
        assertNull(loader.buildLoadData(video, 513, 384, options));
        assertNull(loader.buildLoadData(video, 512, 385, options));
        assertNull(loader.buildLoadData(video, Target.SIZE_ORIGINAL, 384, options));
        // Asking for a specific video frame also turns the request away, even at an accepted size.
        assertNull(loader.buildLoadData(video, 512, 384, new Options().set(VideoDecoder.TARGET_FRAME, 1000L)));
    }

    @Test
    public void multiModelLoaderFallsThroughAFailingFetcherAndFailsWhenAllFail() throws Exception {
        // Same loader type, but its fetcher prefixes the path with missing/, so opening always
        // fails with FileNotFoundException.
        ModelLoader<Uri, InputStream> missing =
                new AssetUriLoader<>(assets, (manager, path) -> new StreamAssetPathFetcher(manager, "missing/" + path));
        ModelLoader<Uri, InputStream> present = new AssetUriLoader.AssetStreamFactory(assets).build(null);
        // Pool of throwable lists handed to MultiModelLoader for collecting the failures of its
        // fetchers.
        Pool<List<Throwable>> pool = FactoryPools.threadSafeList();

        MultiModelLoader<Uri, InputStream> loader = new MultiModelLoader<>(Arrays.asList(missing, present), pool);
        // The first loader fails, and the second one still delivers the real asset bytes through
        // the same callback.
        InputStream data = (InputStream) fetch(loader.buildLoadData(ASSET_URI, 1, 1, options).fetcher);
        assertArrayEquals(assets.open(ASSET).readAllBytes(), data.readAllBytes());

        loader = new MultiModelLoader<>(Arrays.asList(missing, missing), pool);
        // With every fetcher failing, the callback gets one GlideException whose root causes hold
        // one FileNotFoundException per fetcher.
        GlideException failure = (GlideException) fetch(loader.buildLoadData(ASSET_URI, 1, 1, options).fetcher);
        assertTrue(failure.getRootCauses().get(0) instanceof FileNotFoundException);
        assertEquals("each fetcher's failure is kept", 2, failure.getRootCauses().size());
    }

    /** A JPEG with an EXIF block that holds only the orientation tag (no EXIF block for 0). */
    private static byte[] jpeg(int orientation) {
        // The orientation argument is written into the table as a single byte; the table is 36
        // bytes long, so with the two markers before it and the two after, it fills the 40-byte
        // buffer exactly.
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        ByteBuffer out = ByteBuffer.allocate(40).put((byte) 0xFF).put((byte) 0xD8);
        // Orientation 0 leaves the block out, giving only the two two-byte markers.
        if (orientation != 0) out.put(exif);
        out.put((byte) 0xFF).put((byte) 0xD9);
        // Trims the buffer to the bytes written: 40 with the block, 4 without.
        return Arrays.copyOf(out.array(), out.position());
    }

    @Test
    public void exifOrientationParserReadsTheOrientationFromAStreamOrBuffer() throws Exception {
        ExifOrientationParser parser = new ExifOrientationParser();
        LruArrayPool pool = new LruArrayPool();
        // Both the stream and the ByteBuffer entry points must find the tag; an image without the
        // block reports -1.
        assertEquals(6, parser.getOrientation(new ByteArrayInputStream(jpeg(6)), pool));
        assertEquals(8, parser.getOrientation(ByteBuffer.wrap(jpeg(8)), pool));
        assertEquals(-1, parser.getOrientation(new ByteArrayInputStream(jpeg(0)), pool));
    }

    @Test
    public void registryBuildsTheRewinderByExactClassThenSupertypeThenPassThrough() throws Exception {
        FactoryRegistry registry = new FactoryRegistry();
        registry.register(new InputStreamRewinder.RewinderFactory(new LruArrayPool()));
        // Exact-class factory for ByteArrayInputStream returning a pass-through rewinder; it must
        // win over the InputStream factory registered before it.
        registry.register(new DataRewinder.Factory<ByteArrayInputStream>() {
            @SuppressWarnings("unchecked")
            @Override public DataRewinder<ByteArrayInputStream> build(ByteArrayInputStream data) {
                return (DataRewinder) new FactoryRegistry.PassThroughRewinder(data);
            }
            @Override public Class<ByteArrayInputStream> getDataClass() { return ByteArrayInputStream.class; }
        });
        // ByteArrayInputStream matches its own factory exactly, while a String, with no factory at
        // all, falls back to a pass-through that returns the object unchanged.
        assertTrue((Object) registry.buildFor(new ByteArrayInputStream(new byte[1])) instanceof FactoryRegistry.PassThroughRewinder);
        assertEquals("text", registry.buildFor("text").rewindAndGet());

        // BufferedInputStream has no factory of its own, so the InputStream factory has to be
        // found through its supertype.
        DataRewinder<InputStream> rewinder =
                registry.buildFor(new BufferedInputStream(new ByteArrayInputStream("0123456789".getBytes())));
        assertTrue(rewinder instanceof InputStreamRewinder);
        // Even after one byte is read and five are skipped, each rewindAndGet starts again from
        // the first byte.
        assertEquals('0', rewinder.rewindAndGet().read());
        rewinder.rewindAndGet().skip(5);
        assertEquals("0123456789", new String(rewinder.rewindAndGet().readAllBytes()));
        rewinder.cleanup();
    }

    @Test
    public void centerInsideShrinksALargerBitmapToFitAndLeavesASmallerOne() throws Exception {
        LruBitmapPool pool = new LruBitmapPool(1 << 20);
        CenterInsideTransform transform = new CenterInsideTransform();
        Resource<Bitmap> large = BitmapResource.obtain(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), pool);
        // 400 by 200 fitted into 100 by 100: the limiting scale is 100/400 = 0.25, giving 100 by
        // 50 with the aspect ratio kept.
        Bitmap fitted = transform.transform(context, large, 100, 100).get();
        assertEquals(100, fitted.getWidth());
        assertEquals(50, fitted.getHeight());

        Resource<Bitmap> small = BitmapResource.obtain(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), pool);
        // A bitmap already inside the bounds is not scaled, and the very same resource object
        // comes back.
        assertSame(small, transform.transform(context, small, 100, 100));
    }

    @Test
    public void bitmapDecoderDecodesTheNextGifFrameIntoAPooledResource() {
        LruBitmapPool pool = new LruBitmapPool(1 << 20);
        BitmapDecoder decoder = new BitmapDecoder(pool);
        StandardGifDecoder gif = new StandardGifDecoder(new GifBitmapProvider(pool));
        // With no GIF read yet there is no frame to take, so decode returns null.
        assertNull(decoder.decode(gif, 1, 1, options));

        // These bytes give a frame one pixel wide, as checked below; advance has to come first so
        // that a current frame exists.
        gif.read("GIF89a\1\0\1\0\u0080\0\0\u00ff\u00ff\u00ff\0\0\0,\0\0\0\0\1\0\1\0\0\2\2D\1\0;"
                .getBytes(StandardCharsets.ISO_8859_1));
        gif.advance();
        Resource<Bitmap> frame = decoder.decode(gif, 1, 1, options);
        assertEquals(1, frame.get().getWidth());
        // Recycling hands the bitmap back to the pool, so the pool's size afterwards equals the
        // resource's size.
        frame.recycle();
        assertEquals(frame.getSize(), pool.getCurrentSize());
    }

    @Test
    public void baseScreenIsAnAppModuleWhoseNullFactoryLeavesGlidesDefault() {
        Set<Class<?>> excluded = Collections.singleton(GlidePiecesTest.class);
        // Anonymous subclass only to supply the excluded module classes; everything else keeps
        // BaseScreen's own behaviour.
        BaseScreen module = new BaseScreen() {
            @Override public Set<Class<?>> getClasses() { return excluded; }
        };
        assertTrue(module.isManifestParsingEnabled());
        // The factory from getTransition goes to RequestManagerRetriever, and a retriever built
        // from it must still produce a request manager for the context.
        assertNotNull(new RequestManagerRetriever(module.getTransition()).get(context));
    }
}
