package app.live.container;

/** Where snapshot copies deliver their results (MainThreadHandlerHolder). */
public interface CopyBridge {
}
