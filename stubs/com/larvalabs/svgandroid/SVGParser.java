// Stand-in for svg-android's SVGParser: parses an SVG stream with AndroidSVG.
package com.larvalabs.svgandroid;

import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

public final class SVGParser {

    private SVGParser() {
    }

    public static SVG getSVGFromInputStream(InputStream in) {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromInputStream(in));
        } catch (SVGParseException e) {
            throw new RuntimeException(e);
        }
    }
}
