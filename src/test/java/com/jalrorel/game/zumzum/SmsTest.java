package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The SMS offers with the device's SMS as the host: the extra life when the last life is lost, and
 * in scoring mode the score offer and its secondary offer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SmsTest.Network.class)
public class SmsTest {

	/** The test's stand-in for the SMS network: it refuses as the device does unless it delivers. */
	@Implements(SmsManager.class)
	public static class Network extends ShadowSmsManager {
		static volatile boolean delivers;

		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			if (!delivers) throw new UnsupportedOperationException("Sms is not supported");
			return new ArrayList<>(Collections.singletonList(text));
		}

		@Override
		@Implementation
		protected void sendMultipartTextMessage(String to, String center, ArrayList<String> parts,
				ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
			super.sendMultipartTextMessage(to, center, parts, sent, delivered);
			try {
				for (PendingIntent intent : sent) intent.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void offersEndInTheirFailureTextUnlessTheNetworkDelivers() throws Exception {
		GameHost host = new GameHost();
		// Scoring mode: initGame reads it after its first splash, which waits for the host to draw.
		while (GameMain.state != 2) Thread.sleep(5);
		SettingsLoader.settings.put("isScoringMode", "1");
		host.await(26);
		host.key("ENTER");
		host.await(17);
		host.key("SOFT_LEFT"); // no sound
		host.await(4);
		// After the language's settings are loaded: a confirmation, and prices per operator.
		SettingsLoader.settings.put("BLSAddQuery", "1");
		SettingsLoader.settings.put("sbl_smsc", "380|250");
		SettingsLoader.settings.put("sbln", "111|222");
		SettingsLoader.settings.put("sblt", "UA LIFE|RU LIFE");
		SettingsLoader.settings.put("lifePlusCost", "5 UAH|9 RUB");
		shadowOf((TelephonyManager) AppCtrl.context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("25001");
		host.key("ENTER"); // New game: scoring mode goes straight to the difficulty
		host.await(5);
		host.key("ENTER");
		host.await(34);
		for (int i = 0; i < 4; i++) host.key("SOFT_RIGHT");
		host.await(6);

		// The chain reaches the hole with the last life: the extra life is offered at the operator's
		// price, the device refuses.
		LevelController.lives = 1;
		assertTrue(host.until(() -> GameMain.state == 28, 60000));
		assertTrue(text().contains("9 RUB"));
		host.key("SOFT_LEFT"); // Yes
		host.await(35);
		host.key("SOFT_RIGHT"); // Yes, send
		host.await(29);
		assertTrue(text().contains("could not be sent"));
		assertEquals(0, LevelController.lives);

		// The offer again (as at a loss), one price for all, its text from the template; the network
		// delivers and the life is added.
		SettingsLoader.settings.put("sbl_smsc", "n/a");
		SettingsLoader.settings.put("sbln", "1234");
		SettingsLoader.settings.put("sblt", "[PROV_GAME_ID] [SCORE] [NAME] [CRC32]");
		SettingsLoader.settings.put("lifePlusCost", "1.00 EUR");
		SettingsLoader.settings.put("SMS_ALT_PREFIX", "2");
		Network.delivers = true;
		GameMain.state = 30;
		host.await(28);
		assertTrue(text().contains("1.00 EUR"));
		host.key("SOFT_LEFT");
		host.await(35);
		host.key("SOFT_RIGHT");
		assertTrue(host.until(() -> LevelController.lives == 1 && GameMain.state == 6, 5000));
		assertSent("1234", "ZZ 0 EMPTY 987882B3");

		// Game over in scoring mode (state 11, as the level sets it): the score offer is sent, its
		// secondary offer is refused.
		SettingsLoader.settings.put("SMS_ALT_PREFIX", "0");
		host.key("SOFT_LEFT"); // leave the level
		host.await(4);
		LevelController.totalScore = 1500;
		GameMain.state = 11;
		host.await(22);
		host.key("SOFT_LEFT"); // Yes
		host.await(24);
		assertTrue(text().contains("was sent"));
		assertSent("1234", "ZZ1500++8E0A7C78");
		host.key("SOFT_LEFT"); // OK: the secondary offer
		host.await(22);
		assertTrue(text().contains("bonus pack"));
		Network.delivers = false;
		host.key("SOFT_LEFT");
		host.await(24);
		assertTrue(text().contains("could not be sent"));
		assertFalse(GameMain.smsSent);
		host.key("SOFT_LEFT");
		host.await(4);
	}

	private static String text() {
		return String.join(" ", MenuController.textLines);
	}

	private static void assertSent(String to, String text) {
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(to, sms.getDestinationAddress());
		assertEquals(List.of(text), sms.getParts());
	}
}
