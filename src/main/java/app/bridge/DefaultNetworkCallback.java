/*
 * Reacts to default-network changes from ConnectivityManager, tracking the current default in the
 * shared NetworkRef and driving room, refresh and chat recovery from it. Each callback does
 * nothing once its requestId differs from the current generation. onAvailable records the network,
 * rejoins the room and reconnects the chat tied to this requestId. onCapabilitiesChanged reopens
 * the HTTP request gate once the recorded default is validated, and onLost clears the default only
 * if the lost network is the one recorded.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.chat.ChatLoop;
import app.chat.ChatLoopTask;
import app.chat.ChatSdk;
import logging.AppLog;
import app.net.NetworkRef;
import kotlin.jvm.internal.Intrinsics;

/**
 * 默认网络的回调。
 *
 * <p>{@code requestId} 标识它属于哪一轮注册：
 * 一旦与 {@link AppContainer#generation} 不再匹配，该回调整体作废。
 */
public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final long requestId;

    public DefaultNetworkCallback(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public final void onAvailable(Network network) {
        if (requestId != AppContainer.generation.get()) {
            return;
        }
        // 仅默认网络发生变化时才记录并上报
        NetworkRef defaultNetwork = AppContainer.defaultNetwork;
        // The compare-and-set happens under the NetworkRef lock and the report is made after
        // releasing it; a repeated onAvailable for the same network reports nothing.
        boolean networkChanged = false;
        synchronized (defaultNetwork) {
            if (!Intrinsics.areEqual(defaultNetwork.current, network)) {
                defaultNetwork.current = network;
                networkChanged = true;
            }
        }
        if (networkChanged) {
            AppContainer.reportNetworkChange("available");
        }
        ConnectionRegistry registry = AppContainer.registry;
        // The room is rejoined on every accepted onAvailable, whether or not the recorded network
        // changed.
        RoomHolder holder = registry.roomFor(requestId);
        if (holder != null) {
            RoomInfo room = holder.room;
            if (room != null) {
                AppContainer.rejoinRoom(room, true);
            }
        }
        boolean refresh;
        synchronized (registry) {
            // activeId and refreshPending are read together under the registry lock, so the
            // decision uses one consistent pair.
            refresh = requestId == registry.activeId && registry.refreshPending;
        }
        if (refresh) {
            AppContainer.refreshNow();
        }
        ChatSdk chatSdk = registry.chatFor(requestId);
        if (registry.needsReconnect(requestId) && chatSdk != null) {
            SessionInfo session = AppContainer.currentSession;
            // Without a current session the method returns here, so the chat loop task below is
            // not posted either.
            if (session == null) {
                return;
            }
            AppContainer.reconnectChat(requestId, session, chatSdk, true);
        }

        if (chatSdk != null) {
            ChatLoop chatLoop = chatSdk.loop;
            chatLoop.post(new ChatLoopTask(chatLoop, 3));
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        if (requestId != AppContainer.generation.get()) {
            return;
        }
        // 已识别到「当前默认网络」才继续
        NetworkRef defaultNetwork = AppContainer.defaultNetwork;
        boolean isDefault;
        synchronized (defaultNetwork) {
            isDefault = Intrinsics.areEqual(defaultNetwork.current, network);
        }
        if (!isDefault) {
            return;
        }
        // onAvailable 不表示已可上网：INTERNET 与 VALIDATED 同时具备才恢复 HTTP 请求
        boolean validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        if (validated) {
            // When reopen returns false, nothing is logged and the network is not reapplied.
            if (!AppContainer.requestGate.reopen()) {
                return;
            }
            AppLog.info("SdkRuntime", "default network validated; HTTP requests resumed");
            AppContainer.applyNetwork(AppContainer.currentNetwork());
        }
    }

    @Override
    public final void onLost(Network network) {
        if (requestId != AppContainer.generation.get()) {
            return;
        }
        NetworkRef defaultNetwork = AppContainer.defaultNetwork;
        synchronized (defaultNetwork) {
            // The loss of any other network leaves the recorded default in place and reports
            // nothing.
            if (!Intrinsics.areEqual(defaultNetwork.current, network)) {
                return;
            }
            defaultNetwork.current = null;
        }
        AppContainer.reportNetworkChange("lost");
    }
}
