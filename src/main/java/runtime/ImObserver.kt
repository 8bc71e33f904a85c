package runtime

/** Observes the IM state of one container; emitter sends `im_state` to its page. */
class ImObserver(@JvmField val seq: Long, @JvmField val emitter: (String, Any?) -> Any?)
