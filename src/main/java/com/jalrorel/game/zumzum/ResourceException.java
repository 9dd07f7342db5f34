/*
 * A checked exception type that adds no fields or methods to Exception.
 */
package com.jalrorel.game.zumzum;

public final class ResourceException extends Exception {
}
