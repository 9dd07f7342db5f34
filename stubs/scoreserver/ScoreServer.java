/*
 * A stand-in for the game's score server, for running and testing the game here. It is not the real
 * server: it only speaks the request that StatsReporter.report sends and keeps the scores in memory.
 *
 * Set httpScoring in res.dat to "http://127.0.0.1:8765/score?d=" (any path works), so the payload
 * StatsReporter appends lands in the query parameter d. The payload is percent-encoded Base64 text
 * of a DataOutputStream record: int protocol (1, or 5 with a uid), int appId, UTF table, UTF name,
 * int score, [long uid if protocol 5], UTF checksum. The checksum is the CRC-32 of the UTF-8 bytes
 * of table + appId + name + score [+ uid], written as 8 upper-case hex digits.
 *
 * Reply: HTTP 200 with "id|place|count|score\n", where id is -1 when the score misses the table
 * (place is then the place it would have had). A malformed payload or a wrong checksum gets 400.
 * The table has 20 places, or as many as the system property scoreserver.top (or the second
 * argument of main) gives: with 1, a second, lower score misses it.
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public final class ScoreServer {

	private static final class Entry {
		final int id;
		final String name;
		final int score;

		Entry(int id, String name, int score) {
			this.id = id;
			this.name = name;
			this.score = score;
		}
	}

	private final HttpServer server;
	/** Best scores first, keyed by appId + ":" + table. Ties keep the older entry first. */
	private final Map<String, List<Entry>> tables = new HashMap<String, List<Entry>>();
	private final int tableSize;
	private int nextId = 1;

	private ScoreServer(int port, int tableSize) throws IOException {
		this.tableSize = tableSize;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static ScoreServer start(int port) throws IOException {
		return start(port, Integer.getInteger("scoreserver.top", 20));
	}

	public static ScoreServer start(int port, int tableSize) throws IOException {
		ScoreServer scoreServer = new ScoreServer(port, tableSize);
		scoreServer.server.start();
		return scoreServer;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 400;
		String body = "bad request\n";
		if (!"GET".equals(exchange.getRequestMethod())) {
			status = 405;
			body = "GET only\n";
		} else {
			try {
				body = accept(payload(exchange.getRequestURI().getRawQuery()));
				status = 200;
			} catch (Exception e) {
				body = "bad request: " + e + "\n";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Returns the bytes carried in query parameter d, undoing the percent and Base64 encodings. */
	private static byte[] payload(String rawQuery) {
		if (rawQuery != null) {
			for (String parameter : rawQuery.split("&")) {
				if (parameter.startsWith("d=")) {
					String base64 = URLDecoder.decode(parameter.substring(2), StandardCharsets.UTF_8);
					return Base64.getDecoder().decode(base64);
				}
			}
		}
		throw new IllegalArgumentException("no parameter d");
	}

	/** Checks one record, stores it if it reaches the table, and returns the reply line. */
	private synchronized String accept(byte[] record) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		int protocol = in.readInt();
		if (protocol != 1 && protocol != 5) {
			throw new IOException("unknown protocol " + protocol);
		}
		int appId = in.readInt();
		String table = in.readUTF();
		String name = in.readUTF();
		int score = in.readInt();
		String uid = protocol == 5 ? "" + in.readLong() : "";
		String checksum = in.readUTF();
		if (in.available() != 0) {
			throw new IOException("trailing bytes");
		}
		CRC32 crc = new CRC32();
		crc.update((table + appId + name + score + uid).getBytes(StandardCharsets.UTF_8));
		if (!String.format("%08X", crc.getValue()).equals(checksum)) {
			throw new IOException("wrong checksum");
		}

		List<Entry> entries = tables.computeIfAbsent(appId + ":" + table, k -> new ArrayList<Entry>());
		// The new score goes after every entry at least as high, so ties keep the older first.
		int index = 0;
		while (index < entries.size() && entries.get(index).score >= score) {
			index++;
		}
		int id = -1;
		if (index < tableSize) {
			id = nextId++;
			entries.add(index, new Entry(id, name, score));
			if (entries.size() > tableSize) {
				entries.remove(tableSize);
			}
		}
		System.out.println("score " + score + " by \"" + name + "\" in " + appId + ":" + table + " -> id " + id + ", place " + (index + 1));
		return id + "|" + (index + 1) + "|" + entries.size() + "|" + score + "\n";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		ScoreServer scoreServer = args.length > 1 ? start(port, Integer.parseInt(args[1])) : start(port);
		System.out.println("ScoreServer listening on http://127.0.0.1:" + scoreServer.port() + "/ (httpScoring=http://127.0.0.1:" + scoreServer.port() + "/score?d=)");
	}
}
