package com.elvezo.inc.psm;

/**
 * The styleables the custom views read their XML attributes from.
 */
public final class ViewResources {
    public static final class Styleable {
        // Indices: 0 dimensionsToUse, 1 heightRatio, 2 ratioParentId, 3 widthRatio.
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
