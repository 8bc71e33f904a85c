package holders;

/** Stand-in for an unidentified library's channel holder (only TaskRunner kind 6 names it). */
public final class ChannelHolder {
    public String channelId;
}
