/*
 * Exposes a URLConnection as a Connection, wrapping its input and output streams in a
 * DataInputStream and a DataOutputStream on each call.
 */
package com.jalrorel.game.zumzum;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

class UrlConnectionWrapper implements Connection {
    protected URLConnection connection = null;

    protected UrlConnectionWrapper(URLConnection connection) {
        this.connection = connection;
    }

    @Override
    public final DataInputStream openDataInput()
            throws IOException {
        return new DataInputStream(openInputStream());
    }

    /**
     * Opening a stream connects the URLConnection if it is not connected yet.
     */
    public final InputStream openInputStream()
            throws IOException {
        return connection.getInputStream();
    }

    @Override
    public final DataOutputStream openOutputStream()
            throws IOException {
        return new DataOutputStream(openRawOutputStream());
    }

    public final OutputStream openRawOutputStream()
            throws IOException {
        return connection.getOutputStream();
    }

    /**
     * Does nothing: the connection and any streams already opened from it stay open and must be
     * closed separately.
     */
    @Override
    public void close()
            throws IOException {
    }
}
