/*
 * Sends a text message as a multipart SMS and blocks the caller until the send reports settle.
 * sendSms registers a new receiver, gives every part the same sent broadcast, then polls the
 * volatile status every 40 ms. onReceive counts successful reports down and sets success when the
 * count reaches zero, or sets failure on the first other result code.
 */
package com.jalrorel.game.zumzum;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.gsm.SmsManager;

import java.util.ArrayList;

public final class SmsSender extends BroadcastReceiver {
	private volatile int status = 0;
	private volatile int pendingParts = 0;
	private static String sentAction = "SMS_SENT";

	public static final boolean isSupported() {
		return true;
	}

	// Blocks until every part has been reported sent (status 1) or one has failed (status 2).
	public static boolean sendSms(final String destinationAddress,
			final String text) {
		boolean result = false;
		final SmsSender sender = new SmsSender();
		AppCtrl.context.registerReceiver(sender, new IntentFilter(sentAction));
		try {
			final PendingIntent sentIntent = PendingIntent.getBroadcast(
					AppCtrl.context, 0, new Intent(sentAction), 0);
			final SmsManager smsManager = SmsManager.getDefault();

			ArrayList<String> parts = smsManager.divideMessage(text);
			sender.pendingParts = parts.size();
			ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
			for (int i = 0; i < sender.pendingParts; i++) {
				intents.add(sentIntent);
			}

			smsManager.sendMultipartTextMessage(destinationAddress, null,
					parts, intents, null);

			// There is no timeout, so this waits until a report arrives. Reports reach onReceive
			// on the main thread, so this must not be called from that thread.
			while (sender.status == 0) {
				SystemClock.sleep(40);
			}
			result = (sender.status == 1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The receiver is unregistered in every case, including failures before sending.
			AppCtrl.context.unregisterReceiver(sender);
		}
		return result;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		synchronized (this) {
			switch (getResultCode()) {
				case Activity.RESULT_OK : {
					// Example: three parts need three OK reports, and the third report takes the
					// count to zero and sets status 1.
					if (--pendingParts <= 0) {
						status = 1;
					}
					break;
				}
				default : {
					status = 2;
					break;
				}
			}
		}
	}
}
