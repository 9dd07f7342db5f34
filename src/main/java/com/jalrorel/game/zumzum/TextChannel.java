package com.jalrorel.game.zumzum;

import java.io.IOException;

/**
 * An HTTP request: its response code, request method and header fields, on top of Clock.
 */
public interface TextChannel extends Clock {
   int getResponseCode() throws IOException;

   void setRequestMethod(String method) throws IOException;

   void setRequestProperty(String field, String value) throws IOException;
}
