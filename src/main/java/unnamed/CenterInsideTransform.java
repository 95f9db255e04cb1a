package unnamed;

import android.graphics.Bitmap;

import java.security.MessageDigest;

public class CenterInsideTransform extends r00 {
    private static final String ID = "com.bumptech.glide.load.resource.bitmap.CenterInside";
    public static final byte[] idBytes = ID.getBytes(iw.a);

    @Override
    public Bitmap a(ly pool, Bitmap toTransform, int outWidth,
                                  int outHeight) {
        return h10.b(pool, toTransform, outWidth, outHeight);
    }

    /**
     * All instances are equal and hash like ID, matching the digest, which writes only ID. Any two
     * are interchangeable as cache keys.
     */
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
    public void a(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
    }
    
}
