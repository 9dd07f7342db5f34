package com.jalrorel.game.zumzum;

public abstract class DisplayUtil {

    public static int getWidth() {
        return MidletView.canvasWidth;
    }

    public static int toPixels(int dp) {
        return dp;
    }

    public static boolean openUrl(String url) {
        return MidletBase.openUrl(url);
    }

    public static int getHeight() {
        return MidletView.canvasHeight;
    }
}
