/*
 * Opens a URL connection for the given name and wraps it as a Loadable, using the HTTP wrapper for
 * an HttpURLConnection and the general wrapper for any other connection.
 */
package com.jalrorel.game.zumzum;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class ConnectionFactory {

	// mode: 1 = read, 2 = write, 3 = read and write
	public static Loadable openConnection(String name, int mode)
			throws IOException {
		// A null name fails at once, and a malformed one becomes a GameIOException.
		if (name == null) {
			throw new IllegalArgumentException();
		}
		URL url;

		try {
			url = new URL(name);
		} catch (MalformedURLException e) {
			throw new GameIOException();
		}

		URLConnection conn = url.openConnection();
		// Caching is off, and a mode of 0 or any other unlisted value enables neither input nor
		// output.
		conn.setUseCaches(false);
		conn.setDoInput(mode == 1 || mode == 3);
		conn.setDoOutput(mode == 2 || mode == 3);

		if (conn instanceof HttpURLConnection) {
			return new HttpConnectionWrapper((HttpURLConnection) conn);
		}
		if (conn instanceof URLConnection) {
			return new UrlConnectionWrapper(conn);
		}
		return null;
	}
}
