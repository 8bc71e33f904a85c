package channels;

import panels.TaskPanel;

/** Stand-in for an unidentified library's channel dispatcher (only TaskRunner kind 6 names it). */
public interface Dispatcher {
    void dispatch(String channelId, ChannelInfo channel, TaskPanel panel);
}
