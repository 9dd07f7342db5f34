package com.jalrorel.game.zumzum;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HTTP variant where the TextChannel calls map onto HttpURLConnection request settings.
 */
final class HttpConnectionWrapper extends ConnectionBase implements TextChannel {

    protected HttpURLConnection connection2 = null;

    protected HttpConnectionWrapper(HttpURLConnection connection) {
        super(connection);
        connection2 = connection;
    }

    /**
     * Returns the HTTP status code, which sends the request if it has not been sent yet.
     */
    @Override
    public final int readInt()
            throws IOException {
        return connection2.getResponseCode();
    }

    /**
     * Sets the request method. HttpURLConnection rejects this once connected.
     */
    @Override
    public final void writeLine(String requestMethod)
            throws IOException {
        connection2.setRequestMethod(requestMethod);
    }

    @Override
    public final void writeEntry(String fieldName, String value) throws IOException {
        connection2.setRequestProperty(fieldName, value);
    }

    /**
     * Disconnects the wrapped HttpURLConnection.
     */
    @Override
    public final void load()
            throws IOException {
        connection2.disconnect();
    }
}
