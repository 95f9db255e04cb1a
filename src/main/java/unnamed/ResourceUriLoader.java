/*
 * Glide model loaders for Android resource ids. Each id is turned into an android.resource URI,
 * and the actual load is delegated to a Uri loader for the wanted data type. Four nested factories
 * build the loader. ResourceUriFactory uses UnitModelLoader, so the URI itself is the result. The
 * other three ask the MultiModelLoaderFactory for a Uri loader producing an AssetFileDescriptor, a
 * ParcelFileDescriptor or an InputStream. The factories hold only the Resources, so teardown has
 * nothing to release.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.UnitModelLoader;

import java.io.InputStream;

/**
 基于安卓资源id的通用加载工具：先把资源id转成uri，再交给uri加载工具加载。
 *
 @param <Data> 由这个工具提供的数据的类型。 */
public class ResourceUriLoader<Data> implements ModelLoader<Integer, Data> {
  public final Resources resources;
  /**
   * Does the real loading; this class only translates an id into the Uri this loader accepts.
   */
  public final ModelLoader<Uri, Data> uriLoader;

  /** 以uri加载基础为基础的安卓的资源加载工具 */
  public ResourceUriLoader(Resources resources, ModelLoader<Uri, Data> uriLoader) {
    this.resources = resources;
    this.uriLoader = uriLoader;
  }

  /**
   * Every Integer is accepted, so an invalid id is only found in buildLoadData, which then returns
   * null instead of throwing.
   */
  @Override
  public boolean handles(Integer model) {
    return true;
  }

  /**
   把资源id转成uri，交给uri加载工具加载；资源id无效时返回null */
  @Override
  public LoadData<Data> buildLoadData(Integer resourceId, int width, int height, Options options) {
    Uri uri = resourceToUri(resourceId);
    return uri != null ? uriLoader.buildLoadData(uri, width, height, options) : null;
  }

  public final Uri resourceToUri(Integer resourceId) {
    try {
      StringBuilder uriBuilder = new StringBuilder().append(ContentResolver.SCHEME_ANDROID_RESOURCE)
          .append("://").append(resources.getResourcePackageName(resourceId)).append('/')
          .append(resources.getResourceTypeName(resourceId)).append('/')
          .append(resources.getResourceEntryName(resourceId));
      return Uri.parse(uriBuilder.toString());
    } catch (Resources.NotFoundException  e) {
      // The warning is written only when the ResourceLoader tag allows WARN, but null is returned
      // either way.
      if (Log.isLoggable("ResourceLoader", Log.WARN)) {
        Log.w("ResourceLoader", "Received invalid resource id: " + resourceId, e);
      }
      return null;
    }
  }

  /**
   以网址为基础加载安卓资源加载工具 */
  public static class ResourceUriFactory implements ModelLoaderFactory<Integer, Uri> {
    public final Resources resources;
    public ResourceUriFactory(Resources resources) {
      this.resources = resources;
    }

    @Override
    public ModelLoader<Integer, Uri> build(MultiModelLoaderFactory multiFactory) {
      // UnitModelLoader passes the Uri through unchanged, so loading an id yields its resource
      // Uri.
      return new ResourceUriLoader<Uri>(resources, UnitModelLoader.<Uri>getInstance());
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }

  /**
   以AssetFileDescriptor 为基础加载安卓资源 */
  public static final class ResourceAssetFactory
      implements ModelLoaderFactory<Integer, AssetFileDescriptor> {
    public final Resources resources;
    public ResourceAssetFactory(Resources resources) {
      this.resources = resources;
    }

    @Override
    public ModelLoader<Integer, AssetFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
      // Uses whichever Uri loaders producing AssetFileDescriptor are registered when build is
      // called.
      return new ResourceUriLoader<>(resources, multiFactory.build(Uri.class, AssetFileDescriptor.class));
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }

  /**
   以ParcelFileDescriptor 为基础加载安卓资源 */
  public static class ResourceParcelFactory
      implements ModelLoaderFactory<Integer, ParcelFileDescriptor> {
    public final Resources resources;

    public ResourceParcelFactory(Resources resources) {
      this.resources = resources;
    }

    @Override
    public ModelLoader<Integer, ParcelFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
      return new ResourceUriLoader<>(resources, multiFactory.build(Uri.class, ParcelFileDescriptor.class));
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }

  /**
   以输入流 为基础的安卓资源加载工具 */
  public static class ResourceStreamFactory
      implements ModelLoaderFactory<Integer, InputStream> {
    public final Resources resources;

    public ResourceStreamFactory(Resources resources) {
      this.resources = resources;
    }

    @Override
    public ModelLoader<Integer, InputStream> build(MultiModelLoaderFactory multiFactory) {
      // The stream comes from the registered Uri-to-InputStream loaders; this loader only supplies
      // the Uri.
      return new ResourceUriLoader<>(resources, multiFactory.build(Uri.class, InputStream.class));
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }
}
