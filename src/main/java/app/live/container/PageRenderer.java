package app.live.container;

/** The page's paint signal (live_pageRendered). */
public interface PageRenderer {
    void invoke(String page, boolean roomVisible);
}
