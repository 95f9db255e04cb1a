/*
 * Exercises copied library pieces from the OkHttp and libGDX sides as a caller would: the HTTP/2
 * push observer, a growable double-ended ring buffer, per-class object pools and a scaled fitting
 * viewport. Each test builds its object, drives it through a short sequence and checks the state
 * after each step, so a failure points at the first wrong step. The viewport test must load native
 * libraries, install a GL object and set the static HDPI mode before calling update.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.HdpiMode;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;
import device.StubGL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okhttp3.internal.http2.PushObserver;
import okio.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The OkHttp and libGDX copies, used the way a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCopiesTest {
    @Test
    public void frameListenerDefaultDrainsExactlyTheFrameAndRefusesPushes() throws Exception {
        PushObserver observer = FrameListener.DEFAULT;
        Buffer source = new Buffer().writeUtf8("framenext");
        // Five bytes, "frame", are consumed from the source and "next" stays for the next reader;
        // under PushObserver's contract, returning true asks for the pushed stream to be
        // cancelled.
        assertTrue(observer.onData(3, source, 5, true));
        assertEquals("next", source.readUtf8());
        List<Header> headers = Collections.singletonList(new Header(":path", "/style.css"));
        // Pushed requests and pushed headers are both answered true, the cancel answer, so no push
        // is kept.
        assertTrue(observer.onRequest(3, headers));
        assertTrue(observer.onHeaders(3, headers, true));
        observer.onReset(3, ErrorCode.CANCEL);
    }

    @Test
    public void ringBufferGrowsWrapsAndRemovesAtBothEndsInOrder() {
        // Capacity 2 with three adds forces growth, and the backing array doubles to 4.
        RingBuffer<Integer> ring = new RingBuffer<>(2);
        for (int i = 1; i <= 3; i++) ring.addLast(i);
        assertEquals(4, ((RingBuffer<?>) ring).items.length);
        // Removing 1 moves the head forward, so adding 4 and 5 afterwards wraps around the end of
        // the array.
        assertEquals(1, (int) ring.removeAt(0));
        ring.addLast(4);
        ring.addLast(5);
        // Contents trace: [2,3,4,5], remove 5 at index 3, add 6 to get [2,3,4,6], then removing
        // index 3 and then index 1 leaves [2,4].
        assertEquals(5, (int) ring.removeAt(3));
        ring.addLast(6);
        assertEquals("[2, 3, 4, 6]", ring.toString());
        assertEquals(6, (int) ring.removeAt(3));
        assertEquals(3, (int) ring.removeAt(1));
        assertEquals(4, (int) ring.get(1));

        Iterator<Integer> it = ring.iterator();
        assertEquals(2, (int) it.next());
        it.remove();
        // Asking for a new iterator invalidates the earlier one, which then throws on hasNext; the
        // new one walks the current contents [4].
        Iterator<Integer> nested = ring.iterator();
        assertThrows(GdxRuntimeException.class, it::hasNext);
        assertEquals(4, (int) nested.next());
        nested.remove();
        assertEquals("[]", ring.toString());
        // After the last removal the buffer is empty, so every index is out of range.
        assertThrows(IndexOutOfBoundsException.class, () -> ring.get(0));
    }

    public static class Chip { }

    public static class Dice { }

    @Test
    public void objectPoolsHandBackFreedObjectsPerClass() {
        // A released object goes back to its class's pool, and the next obtain returns that same
        // instance.
        Chip chip = ObjectPools.obtain(Chip.class);
        ObjectPools.release(chip);
        assertSame(chip, ObjectPools.obtain(Chip.class));
        Pool<Chip> chips = ObjectPools.getPool(Chip.class);
        Pool<Dice> dice = ObjectPools.getPool(Dice.class);

        // With samePool false, each element goes to its own class's pool and the null is skipped,
        // leaving one free object in each pool.
        ObjectPools.releaseAll(Array.with(new Chip(), null, new Dice()), false);
        assertEquals(1, chips.getFree());
        assertEquals(1, dice.getFree());
        // With samePool true, every element goes to the pool of the first element's class, so both
        // land with the chips: 1 + 2 = 3 free chips, dice unchanged.
        ObjectPools.releaseAll(Array.with(new Chip(), new Dice()), true);
        assertEquals(3, chips.getFree());
        assertEquals(1, dice.getFree());

        // Null is refused with IllegalArgumentException, both for a single object and for the
        // whole array.
        assertThrows(IllegalArgumentException.class, () -> ObjectPools.release(null));
        assertThrows(IllegalArgumentException.class, () -> ObjectPools.releaseAll(null, false));
    }

    @Test
    public void fitScaledBoxFitsTheVirtualScreenCentredInAnotherSize() {
        // what AndroidApplication sets up; without Gdx.graphics the screen size is the back buffer size
        GdxNativesLoader.load();
        // A stub GL takes the place of a real context so that update can set the viewport.
        Gdx.gl = StubGL.gl20();
        // The HDPI mode is static state; it is switched back to logical right after update so it
        // does not carry into other code.
        HdpiUtils.setMode(HdpiMode.Pixels);
        // 720 by 1280 fitted into 1080 by 1500: scale = min(1080/720, 1500/1280) = 1.171875, width
        // 843.75 rounds to 844, height is 1500, and x = (1080 - 844) / 2 = 118.
        Viewport box = new FitScaledBox(Scaling.fit, 720, 1280, new OrthographicCamera());
        box.update(1080, 1500, true);
        HdpiUtils.setMode(HdpiMode.Logical);
        assertEquals(118, box.getScreenX());
        assertEquals(0, box.getScreenY());
        assertEquals(844, box.getScreenWidth());
        assertEquals(1500, box.getScreenHeight());
        // The camera sits at the centre of the virtual world, half of 720 by 1280.
        assertEquals(360, box.getCamera().position.x, 0);
        assertEquals(640, box.getCamera().position.y, 0);
    }
}
