/*
 * Glide ImageHeaderParser that reads only the EXIF orientation, through Android's ExifInterface.
 * Both getType overloads report UNKNOWN, so this parser never identifies an image format. The
 * ByteBuffer overload wraps the buffer as a stream and reuses the InputStream version.
 */
package unnamed;

import android.media.ExifInterface;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 解析图片的exif 标签去决定图片的方向是什么，图片类型总是未知 */
public final class ExifOrientationParser implements ImageHeaderParser {
  @Override
  public ImageType getType(InputStream is) throws IOException {
    return ImageType.UNKNOWN;
  }

  @Override
  public ImageType getType(ByteBuffer byteBuffer) throws IOException {
    return ImageType.UNKNOWN;
  }

  @SuppressWarnings("deprecation")
  @Override
  public int getOrientation(InputStream is, ArrayPool unused) throws IOException {
    ExifInterface interfaceModel = new ExifInterface(is);
    int exitOrientation = interfaceModel.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    return exitOrientation != 0 ? exitOrientation : -1;
  }

  @Override
  public int getOrientation(ByteBuffer byteBuffer, ArrayPool byteArrayPool) throws IOException {
    return getOrientation(ByteBufferUtil.toStream(byteBuffer), byteArrayPool);
  }
}
