/*
 * Glide bitmap transformation that resizes a bitmap to fit within the requested width and height
 * through TransformationUtils.centerInside. Every instance equals every other and hashes to the
 * same fixed id, and the bytes of that id are all it adds to the disk cache key. Glide therefore
 * treats any two instances as one transformation when it matches cached results.
 */
package unnamed;

import android.graphics.Bitmap;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class CenterInsideTransform extends BitmapTransformation {
    private static final String ID = "com.bumptech.glide.load.resource.bitmap.CenterInside";
    public static final byte[] idBytes = ID.getBytes(Key.CHARSET);

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth,
                                  int outHeight) {
        return TransformationUtils.centerInside(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CenterInsideTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    // the class id identifies this transformation in cache keys
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
    }
    
}
