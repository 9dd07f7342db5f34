/*
 * Plays the game's sounds through one Android MediaPlayer per raw resource, all built when the
 * player is constructed. A sound's id is its position in ids, so play(4, ...) uses R.raw.shot.
 * play does nothing until the static enabled flag is set to true, reset stops whatever is playing,
 * and release frees every player. After release mPlayers is null, so play and reset must not be
 * called again.
 */
package com.jalrorel.game.zumzum;

import android.content.Context;
import android.media.MediaPlayer;

public final class SoundPlayer {
    public static boolean isSupported(){
        return false;
    }

    public MediaPlayer[] mPlayers;
    static int[] ids = {
            R.raw.maintheme, R.raw.wingame, R.raw.gameover, R.raw.winlevel, R.raw.shot,
            R.raw.disapear, R.raw.fault, R.raw.bonus, R.raw.track, R.raw.gametheme};


    /**
     * Creates one player per sound, so ZZZ.activeView must already be set. A player that
     * fails to create stays null, and play and reset skip it.
     */
    public SoundPlayer(){
        mPlayers = new MediaPlayer[ids.length];
        for (int i = 0; i < ids.length; i++){
           mPlayers[i] = createPlayer(ZZZ.activeView.getContext(), ids[i]);
        }
    }

    /**
     * The names and mode arguments are ignored; the player is built exactly as by the no-argument
     * constructor.
     */
    public SoundPlayer(String[] names, int mode){
        this();
    }

    public static boolean enabled = false;


    private static MediaPlayer createPlayer(Context context, int id){
        MediaPlayer player = null;
        try{
            player = MediaPlayer.create(context, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * A stopped MediaPlayer has to be prepared again before start can play it; a failed prepare is
     * ignored.
     */
    private void resetPlayer(int id){
        if (mPlayers[id] != null && mPlayers[id].isPlaying()){
            mPlayers[id].stop();
            try{
                mPlayers[id].prepare();
            } catch (Exception e) {
            }
        }
    }


    private void resetAll(){
        for (int i = 0; i < ids.length; i++){
            resetPlayer(i);
        }
    }

    public final int play(int id, final int loopCnt) {
        if (enabled && mPlayers[id] != null) {
            if (!mPlayers[id].isPlaying()) {
                try {
                    // A loopCnt of -1 loops until stopped, and any other value plays once. A sound
                    // that is already playing is left as it is, not restarted.
                    mPlayers[id].setLooping(loopCnt == -1);
                    mPlayers[id].start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            id = -1;
        }
        return id;
    }

    public final void release(){
        for (int i = 0; i < ids.length; i++) {
            if (mPlayers[i] != null) {
                mPlayers[i].stop();
                mPlayers[i].release();
                mPlayers[i] = null;
            }
        }
        mPlayers = null;
    }

    public final void reset(){
        resetAll();
    }
}
