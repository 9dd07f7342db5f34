package com.jalrorel.game.zumzum;

/**
 * Implementations supply the current time as a long.
 */
public interface Clock extends Connection {
    long currentTime();
}
