// Stand-in for SVGAPlayer-Android's SVGACallback (a renderer, not served): only the member the SDK uses.
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onFinished();
}
