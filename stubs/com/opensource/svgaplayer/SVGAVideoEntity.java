// Stand-in for SVGAPlayer-Android's SVGAVideoEntity (a renderer, not served): a parsed animation.
package com.opensource.svgaplayer;

public final class SVGAVideoEntity {
    SVGAVideoEntity() {
    }
}
