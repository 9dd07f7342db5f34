/*
 * Wraps a URLConnection and reports the length as the connection's declared content length, which
 * URLConnection gives as -1 when it is unknown.
 */
package com.jalrorel.game.zumzum;

import java.net.URLConnection;

class ConnectionBase extends UrlConnectionWrapper implements Clock {

    protected ConnectionBase(URLConnection connection) {
        super(connection);
    }

    @Override
    public final long getLength() {
        return connection.getContentLength();
    }
}
