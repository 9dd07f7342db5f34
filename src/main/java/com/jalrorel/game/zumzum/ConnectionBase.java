package com.jalrorel.game.zumzum;

import java.net.URLConnection;

class ConnectionBase extends UrlConnectionWrapper implements Clock {

    protected ConnectionBase(URLConnection connection) {
        super(connection);
    }

    @Override
    public final long currentTime() {
        return connection.getContentLength();
    }
}
