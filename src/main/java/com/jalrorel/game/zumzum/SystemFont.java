/*
 * Measures text with one shared anti-aliased Android Paint. getInstance returns a new wrapper each
 * call, but all state lives in the static paint.
 */
package com.jalrorel.game.zumzum;

import android.graphics.Paint;

public final class SystemFont {
    private static Paint paint = new Paint(1);

    private SystemFont() {
    }

    public static int measureWidth(String str) {
        return (int) paint.measureText(str);
    }

    public static SystemFont getInstance() {
        return new SystemFont();
    }

    public static int getTextHeight() {
        return (int) paint.getTextSize();
    }
}
