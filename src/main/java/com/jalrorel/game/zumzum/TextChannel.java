package com.jalrorel.game.zumzum;

import java.io.IOException;

/**
 * Integer input plus line and key-value output, on top of Clock.
 */
public interface TextChannel extends Clock {
   int readInt() throws IOException;

   void writeLine(String line) throws IOException;

   void writeEntry(String key, String value) throws IOException;
}
