package gift;

/**
 * The player a source needs. GiftManager.playNext switches on the ordinal, so SVGA stays first.
 */
public enum PlayerKind {
    SVGA,
    VAP
}
