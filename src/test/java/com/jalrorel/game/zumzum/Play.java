package com.jalrorel.game.zumzum;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import scoreserver.ScoreServer;

/**
 * Starts the game under Robolectric as its host and follows a script (see README):
 *
 *   mvn -q test -Dtest=Play -Dplay.script=FILE [-Dplay.out=target/shots] [-Dplay.data=target/play-data] [-Dplay.server=off]
 *
 * Script lines: tap X Y | drag X1 Y1 X2 Y2 | key NAME | tilt X Y Z | wait MS | play MS | pause | resume | turn | shot NAME
 * (# starts a comment). The app's files are kept in play.data between runs, as a device keeps them;
 * the score-server stand-in runs on port 8765 beside the game unless play.server=off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		File out = new File(System.getProperty("play.out", "target/shots"));
		File data = new File(System.getProperty("play.data", "target/play-data"));
		out.mkdirs();
		data.mkdirs();
		ScoreServer server = "off".equals(System.getProperty("play.server")) ? null : ScoreServer.start(8765);
		copy(data, RuntimeEnvironment.getApplication().getFilesDir());
		GameHost host = new GameHost();
		for (String line : Files.readAllLines(new File(System.getProperty("play.script")).toPath())) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			System.out.println("> " + line.trim());
			switch (w[0]) {
				case "tap": host.tap(i(w[1]), i(w[2])); break;
				case "drag": host.drag(i(w[1]), i(w[2]), i(w[3]), i(w[4])); break;
				case "key": host.key(w[1]); break;
				case "tilt": host.tilt(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3])); break;
				case "wait": host.pump(Long.parseLong(w[1])); break;
				case "play": new Player(host).play(Long.parseLong(w[1])); break;
				case "pause": host.pause(); break;
				case "resume": host.resume(); break;
				case "turn": host.turn(); break;
				case "shot": host.shot(new File(out, w[1] + ".png")); System.out.println("shot " + w[1]); break;
				default: throw new IllegalArgumentException("unknown script line: " + line);
			}
		}
		host.pump(300);
		copy(RuntimeEnvironment.getApplication().getFilesDir(), data);
		if (server != null) server.stop();
	}

	static int i(String s) {
		return Integer.parseInt(s);
	}

	static void copy(File from, File to) throws Exception {
		File[] files = from.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isFile()) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
