package app.live.callback

import app.live.coord.EnterSession
import app.live.coord.FeedState
import app.live.feed.RoomInfo

// Listener types of FeedController and LiveRoomCoordinator. The container assigns its kind
// dispatchers (Java lambdas returning Object), so every type returns Any?.

typealias FlagCallback = (Boolean) -> Any?
typealias VisibilityCallback = (Boolean) -> Any?
typealias RoomSettledCallback = (RoomInfo, Int) -> Any?
typealias FeedRefreshCallback = (List<RoomInfo>, Int, Boolean, Int) -> Any?
typealias FeedStateListener = (FeedState) -> Any?
typealias RoomListener = (RoomInfo, EnterSession) -> Any?
typealias ErrorCallback = (String) -> Any?
typealias LoadingCallback = () -> Any?
