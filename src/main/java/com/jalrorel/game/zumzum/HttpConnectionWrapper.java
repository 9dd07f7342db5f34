/*
 * Adapts an HttpURLConnection to the TextChannel interface. The connection goes to
 * ConnectionBase's constructor and is also kept here, and the HTTP-specific calls forward to it
 * unchanged.
 */
package com.jalrorel.game.zumzum;

import java.io.IOException;
import java.net.HttpURLConnection;

final class HttpConnectionWrapper extends ConnectionBase implements TextChannel {

    protected HttpURLConnection httpConnection = null;

    protected HttpConnectionWrapper(HttpURLConnection connection) {
        super(connection);
        httpConnection = connection;
    }

    @Override
    public final int getResponseCode()
            throws IOException {
        return httpConnection.getResponseCode();
    }

    @Override
    public final void setRequestMethod(String requestMethod)
            throws IOException {
        httpConnection.setRequestMethod(requestMethod);
    }

    @Override
    public final void setRequestProperty(String fieldName, String value) throws IOException {
        httpConnection.setRequestProperty(fieldName, value);
    }

    @Override
    public final void close()
            throws IOException {
        // Disconnects the HTTP connection rather than only closing its streams.
        httpConnection.disconnect();
    }
}
