package bridge;

/** A room entry action run once its entry is submitted (CallLifecycleHandler kind 1). */
public interface ActionCallback {
    void invoke();
}
