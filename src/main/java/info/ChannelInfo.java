package info;

/** The distribution channel written into the APK's signing block. */
public final class ChannelInfo {
    public final String channel;

    /** defaults is the default-argument mask of the (channel, extras) form: the extras are not kept. */
    public ChannelInfo(String channel, int defaults) {
        this.channel = channel;
    }
}
