package unnamed;

import android.graphics.Bitmap;

/**
 从图片模型取得Bitmap并包装成资源的解码器 */
public final class BitmapDecoder implements ResourceDecoder<ImageModel, Bitmap> {
  public final BitmapPool bitmapPool;

  public BitmapDecoder(BitmapPool bitmapPool) {
    this.bitmapPool = bitmapPool;
  }

  @Override
  public boolean handles(ImageModel imageModel, Options options) {
    // Every model is accepted. Width, height and options are ignored, and the model's bitmap is
    // wrapped unchanged with the pool.
    return true;
  }

  @Override
  public Resource<Bitmap> decode(ImageModel imageModel, int width,
      int height, Options options) {
    return BitmapResources.wrap(imageModel.getBitmap(), bitmapPool);
  }
}
