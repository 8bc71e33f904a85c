package gift;

import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

/**
 * Starts the decoded animation if its item is still the current one of this epoch. A file that
 * does not parse goes to onPlaybackFailed, which drops it from the cache and retries once.
 */
public final class SvgaParseCallback implements SVGAParser.ParseCompletion {
    public final GiftManager manager;
    public final SVGAImageView view;
    public final int epoch;
    public final GiftItem item;

    public SvgaParseCallback(GiftManager manager, SVGAImageView view, int epoch, GiftItem item, String source) {
        this.manager = manager;
        this.view = view;
        this.epoch = epoch;
        this.item = item;
    }

    @Override
    public final void onComplete(SVGAVideoEntity videoItem) {
        if (this.epoch != this.manager.epoch || this.manager.currentItem != this.item) {
            return;
        }
        this.view.setVideoItem(videoItem);
        this.view.startAnimation();
    }

    @Override
    public final void onError() {
        GiftManager.onPlaybackFailed(this.manager, this.item, "svga parse failed");
    }
}
