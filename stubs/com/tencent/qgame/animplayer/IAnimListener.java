// Stand-in for Tencent VAP's IAnimListener (a renderer, not served): only the members the SDK uses.
// Like the real player, AnimView calls these on its own decode thread.
package com.tencent.qgame.animplayer;

public interface IAnimListener {
    void onVideoComplete();

    void onFailed(int errorType, String errorMsg);
}
