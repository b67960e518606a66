/*
 * Supplies fixed ARGB color ints through the rgb and parseColor helpers it inherits by extending
 * Color.
 */
package com.teltenor.device;

import android.graphics.Color;

public class ColorPalette extends Color{
    public static int greyColor(){
        return ColorPalette.rgb(118, 122, 133);
    }

    public static int beigeColor(){
        return ColorPalette.rgb(245, 245, 220);
    }

    public static int redColor() {
        return ColorPalette.parseColor("#ffff4444");
    }
}
