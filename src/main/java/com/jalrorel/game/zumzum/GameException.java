/*
 * A checked exception type that adds no fields or messages.
 */
package com.jalrorel.game.zumzum;

public final class GameException extends Exception {
}
