package events;

import java.util.Map;

/** Where the host plugin's container events go (the event channel). */
public interface EventSink {
    void emit(String event, Map data);
}
