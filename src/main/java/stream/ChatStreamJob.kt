package stream

import api.RequestHandle

/** The running private chat stream (chat_subscribe) and the handle that cancels it. */
class ChatStreamJob(@JvmField val streamId: String, @JvmField val handle: RequestHandle)
