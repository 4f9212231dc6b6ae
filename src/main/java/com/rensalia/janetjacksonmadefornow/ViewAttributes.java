package com.rensalia.janetjacksonmadefornow;

public final class ViewAttributes {

    public static final class Styleable {
        /**
         * Indexes: 0 aspectAdjust, 1 aspectHeightRatio, 2 aspectRatioView, 3 aspectWidthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
