package slots;

/** A job slot of a coroutine scope (CallLifecycleHandler kind 2; nothing builds it yet). */
public final class SlotHolder {
    public Object slot;
    public Object scope;

    public void cancelIfIdle() {
        throw new UnsupportedOperationException("issue 6: cancel the scope when no job is left");
    }
}
