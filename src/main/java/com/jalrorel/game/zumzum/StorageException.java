/*
 * Checked exception with no fields or methods of its own.
 */
package com.jalrorel.game.zumzum;

public final class StorageException extends Exception {

}
