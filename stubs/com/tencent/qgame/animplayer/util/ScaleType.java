// Stand-in for Tencent VAP's ScaleType (a renderer, not served).
package com.tencent.qgame.animplayer.util;

public enum ScaleType {
    FIT_CENTER,
    CENTER_CROP
}
