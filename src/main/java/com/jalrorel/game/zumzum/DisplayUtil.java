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

    /**
     * MIDP game action of a key code. MidletView already sends the action codes (UP 1, LEFT 2,
     * RIGHT 5, DOWN 6, FIRE 8) as key codes; any other code has no action and gives 0.
     */
    public static int gameAction(int keyCode) {
        switch (keyCode) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
                return keyCode;
            default:
                return 0;
        }
    }

    public static int getHeight() {
        return MidletView.canvasHeight;
    }
}
