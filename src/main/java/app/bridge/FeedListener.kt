/*
 * Names a function type taking a room and its entry session.
 */
package app.bridge

import app.live.coord.EnterSession
import app.live.feed.RoomInfo

typealias FeedListener = (RoomInfo, EnterSession) -> Any?
