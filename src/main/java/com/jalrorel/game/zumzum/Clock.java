package com.jalrorel.game.zumzum;

/**
 * Implementations supply the content length as a long.
 */
public interface Clock extends Connection {
    long getLength();
}
