/*
 * Glide ResourceDecoder that takes a frame from a GifDecoder model and wraps it as a Bitmap
 * resource backed by the given pool.
 */
package unnamed;

import android.graphics.Bitmap;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 从图片模型取得Bitmap并包装成资源的解码器 */
public final class BitmapDecoder implements ResourceDecoder<GifDecoder, Bitmap> {
  public final BitmapPool bitmapPool;

  public BitmapDecoder(BitmapPool bitmapPool) {
    this.bitmapPool = bitmapPool;
  }

  /**
   * Accepts every model and options, so it never declines a GifDecoder passed to it.
   */
  @Override
  public boolean handles(GifDecoder imageModel, Options options) {
    return true;
  }

  @Override
  public Resource<Bitmap> decode(GifDecoder imageModel, int width,
      int height, Options options) {
    // The requested width, height and options are ignored, and the frame is returned at its own
    // size.
    return BitmapResource.obtain(imageModel.getNextFrame(), bitmapPool);
  }
}
