package app.bridge;

/** The live_feed_refresh hook (the container registers DeferredAction kind 9). */
public interface FeedRefreshCallback {
    Object invoke();
}
