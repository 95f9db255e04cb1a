/*
 * Scroll pane over a single-row Table of items that settles on one item after the user lets go.
 * act watches the drag, fling and pan state on each frame and calls snapToNearestItem once all
 * three have ended. setWidth gives every cell the pane's width, so one item fills the view, and
 * draw can rescale each item by its offset from the scroll position.
 */
package unnamed;

import java.util.Iterator;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

public class CarouselList extends ScrollPane {
    /**
     * True while a drag, fling or pan is seen; the first frame where all three have stopped clears
     * it and snaps once.
     */
    public boolean wasScrolling;
    public Table content;
    public boolean scaleByDistance;

    public CarouselList() {
        super(null);
        this.wasScrolling = false;
        this.content = new Table();
        setActor(this.content);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (this.wasScrolling && !isDragging() && !isFlinging() && !isPanning()) {
            this.wasScrolling = false;
            snapToNearestItem();
        } else if (isDragging() || isFlinging() || isPanning()) {
            this.wasScrolling = true;
        }
    }

    @Override
    public void setWidth(float deltaTime) {
        super.setWidth(deltaTime);
        // content is assigned only after super returns, so it is still null during the ScrollPane
        // constructor, and any call made from there skips the cells.
        if (this.content != null) {
            Iterator it = this.content.getCells().iterator();
            while (it.hasNext()) {
                ((Cell) it.next()).width(deltaTime);
            }
            this.content.invalidate();
        }
    }

    public void setScaleByDistance(boolean scaleByDistance) {
        this.scaleByDistance = scaleByDistance;
    }

    public Cell<Actor> addItem(Actor item) {
        Cell<Actor> cell = this.content.add(item);
        cell.expand();
        cell.fill();
        // 1 is the centre value of libGDX's Align, as in setOrigin below.
        cell.align(1);
        return cell;
    }

    public Cell<Actor> addBlankItem() {
        return addItem(new Actor());
    }

    // Centers the item under the view's centre: the first whose right edge lies past it (or the last item).
    public final void snapToNearestItem() {
        float viewport = getWidth();
        float minX = getScrollX();
        float maxX = getMaxX();
        // No snap happens when the scroll sits at 0, or at or beyond the maximum, so both ends
        // stay where the user left them.
        if (minX >= maxX || minX <= 0.0f) {
            return;
        }
        Array<Actor> items = this.content.getChildren();
        if (items.size <= 0) {
            return;
        }
        float toX = 0.0f;
        float toWidth = 0.0f;
        Iterator<Actor> it = items.iterator();
        while (it.hasNext()) {
            Actor item = it.next();
            toX = item.getX();
            toWidth = item.getWidth();
            // Example: width 720, scrollX 500, items 720 wide at x 0, 720 and 1440. The centre is
            // 860, so item 0 (ends at 720) is passed and item 1 (ends at 1440) is chosen. The
            // scroll goes to 720 - 0 = 720, clamped to [0, maxX].
            if (((double) minX) + (((double) viewport) * 0.5d) < ((double) toX) + ((double) toWidth)) {
                break;
            }
        }
        setScrollX(MathUtils.clamp(toX - ((viewport - toWidth) / 2.0f), 0.0f, maxX));
    }

    @Override
    public void draw(Batch canvas, float parentAlpha) {
        super.draw(canvas, parentAlpha);
        if (this.scaleByDistance) {
            // Items are scaled by their distance from the scroll position, never below 0.8.
            Iterator<Actor> it = this.content.getChildren().iterator();
            while (it.hasNext()) {
                Actor item = it.next();
                // The scale is 0.83 at scrollX and peaks at 1.0 for an item 0.34 view widths to
                // the right. Values above 1 are mirrored down: one view width to the right gives
                // 1.33, then 0.67, then 0.8.
                float scale = 0.83f - (((getScrollX() - item.getX()) / getWidth()) / 2.0f);
                if (scale > 1.0f) {
                    scale = Math.max(0.8f, 1.0f - (scale - 1.0f));
                }
                if (scale < 0.8f) {
                    scale = 0.8f;
                }
                item.setScale(scale);
                item.setOrigin(1);
            }
        }
    }
}
