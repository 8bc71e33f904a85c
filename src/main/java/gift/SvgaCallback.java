package gift;

import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGAImageView;

/**
 * Ends the item when its SVGA animation has played all its loops.
 */
public final class SvgaCallback implements SVGACallback {
    public final GiftManager manager;
    public final GiftItem item;

    public SvgaCallback(GiftManager manager, GiftItem item, SVGAImageView view) {
        this.manager = manager;
        this.item = item;
    }

    @Override
    public final void onFinished() {
        this.manager.resetItem(this.item);
    }
}
