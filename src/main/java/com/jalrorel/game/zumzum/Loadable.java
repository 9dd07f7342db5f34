package com.jalrorel.game.zumzum;

import java.io.IOException;

/**
 * Implementers report a failed load by throwing IOException.
 */
public interface Loadable {
  void load() throws IOException;
}
