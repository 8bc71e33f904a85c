package channels;

/** Stand-in for an unidentified library's channel descriptor (only TaskRunner kind 6 names it). */
public final class ChannelInfo {
}
