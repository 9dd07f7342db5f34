/*
 * An IOException subtype that adds no members, built only through the implicit constructor.
 */
package com.jalrorel.game.zumzum;

import java.io.IOException;

public final class GameIOException extends IOException {
}
