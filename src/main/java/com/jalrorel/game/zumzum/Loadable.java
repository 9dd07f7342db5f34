package com.jalrorel.game.zumzum;

import java.io.IOException;

/**
 * Implementers report a failed close by throwing IOException.
 */
public interface Loadable {
  void close() throws IOException;
}
