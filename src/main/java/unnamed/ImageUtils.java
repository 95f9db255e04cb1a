/*
 * Helpers for sprites, textures and fonts. They switch textures and fonts to linear filtering,
 * crop a sprite's region to a circle, and download an image over HTTP. loadImage sends a GET and
 * decodes a 200 response into a Pixmap. On the render thread it builds a circle-cropped sprite and
 * hands it to the callback. A 3xx response restarts loadImage with the Location header, and a
 * network failure calls the callback with null. Other status codes and cancellation call nothing.
 */
package unnamed;

import com.badlogic.gdx.Net.HttpRequest;
import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;

public class ImageUtils {
    static {
        // Runs once, when the class is first initialized.
        new Bootstrap();
    }
    public static void setLinearFilter(Sprite launcher) {
        launcher.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
    }

    /**
     * Takes the centred square of the sprite's region, with its side equal to the smaller
     * dimension. For a 100x60 region, r=30 and circleX=20, so source columns 20 to 79 are read.
     * Pixels closer than r to (r, r) are copied, and all others are set to transparent 0.
     */
    public static Sprite toCircle(Sprite launcher) {
        TextureData textureData = launcher.getTexture().getTextureData();
        if (!textureData.isPrepared()) {
            textureData.prepare();
        }
        Pixmap pm = textureData.consumePixmap();
        int x = launcher.getRegionX();
        int y = launcher.getRegionY();
        int width = launcher.getRegionWidth();
        int height = launcher.getRegionHeight();
        int circleX = 0;
        int circleY = 0;
        int r = width / 2;
        if (width > height) {
            circleX = (width - height) / 2;
            r = height / 2;
        } else if (height > width) {
            circleY = (height - width) / 2;
        }
        Pixmap paddedMap = new Pixmap(r * 2, r * 2, Format.RGBA8888);
        Blending m = paddedMap.getBlending();
        // With blending off, the transparent pixels overwrite the target instead of blending into
        // it. The previous mode is restored afterwards.
        paddedMap.setBlending(Blending.None);
        for (int px = 0; px < width; px++) {
            for (int py = 0; py < height; py++) {
                double d = Math.sqrt((double) (r - px) * (r - px) + (double) (r - py) * (r - py));
                if (d < r) {
                    paddedMap.drawPixel(px, py, pm.getPixel(x + circleX + px, y + circleY + py));
                } else {
                    paddedMap.drawPixel(px, py, 0);
                }
            }
        }
        paddedMap.setBlending(m);
        Texture texture = new Texture(paddedMap);
        paddedMap.dispose();
        // The source pixmap is disposed only when the texture data reports that the caller owns
        // it.
        if (textureData.disposePixmap()) {
            pm.dispose();
        }
        return new Sprite(texture);
    }

    public static Texture setLinearFilter(Texture launcher) {
        launcher.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        return launcher;
    }

    public static BitmapFont setLinearFilter(BitmapFont font) {
       font.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
       return font;
    }

    public interface ImageCallback {
        public void onLoaded(Sprite sprite);
    }

    public static void loadImage(String url, final ImageCallback callback) {

        HttpRequest httpRequest = new HttpRequest("GET");
        httpRequest.setUrl(url);
        httpRequest.setFollowRedirects(true);
        Gdx.net.sendHttpRequest(httpRequest, new HttpResponseListener() {

            @Override
            public void handleHttpResponse(HttpResponse response) {
                int responseCode = response.getStatus().getStatusCode();
                if (responseCode == 200) {
                    final byte[] imgData = response.getResult();
                    // The image is decoded on the response thread. Texture creation waits for
                    // postRunnable because GL calls must run on the render thread.
                    final Pixmap p = new Pixmap(imgData, 0, imgData.length);
                    Gdx.app.postRunnable(new Runnable() {

                        @Override
                        public void run() {
                            Texture texture = new Texture(p);
                            if (callback != null)
                                callback.onLoaded(toCircle(new Sprite(texture)));
                            // toCircle builds its own texture, so the temporary texture and pixmap
                            // can be released once the callback returns.
                            texture.dispose();
                            p.dispose();
                        }
                    });
                } else if (responseCode >= 300 && responseCode < 400) {
                    // Follows the redirect by calling loadImage again with the new URL and the
                    // same callback.
                    loadImage(response.getHeader("location"), callback);
                    System.out.println(response.getHeader("location"));
                }
            }


            @Override
            public void failed(Throwable t) {

                System.out.println(t.getMessage());

                // A network failure is reported as a null sprite on the render thread.
                if (callback != null) {
                    Gdx.app.postRunnable(new Runnable() {

                        @Override
                        public void run() {
                            callback.onLoaded(null);
                        }
                    });
                }
            }

            @Override
            public void cancelled() {
            }
        });
    }
}
