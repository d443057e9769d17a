// Stand-in: the Bluetooth serial (SPP) card readers behind base.device.MagneSafe, Woosim and CMP10
// (the Woosim and Citizen CMP10 are printers with a card head), no vendor code. It talks over plain
// streams: it reads what the app writes and answers on the other stream.
//
// Once armed it swipes standin.PresentedCard, when its mode is "swipe", once per connection. The
// Woosim is armed by the app's swipe_prepare (1B 4D 45), the CMP10 by its swipe_prepare (1B 3F 01);
// the MagneSafe needs no arming (its swipe_prepare is empty). The reader stops at the app's
// pre_disconnect: Woosim 04 1B 40, CMP10 1B 2B, MagneSafe "0200" CR. Swipe bytes (tracks in clear,
// as the app sends them on as CardData):
//   MagneSafe  track1 + track2, ASCII;
//   Woosim     02 "C11" 1C, track 1 without its sentinels, 1C, track 2 without its sentinels, 1C 03;
//   CMP10      track1 + track2, ASCII, each followed by F1 padding byte.
// A missing track is left out.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SerialSwipeReader implements Runnable {
	public static final String MAGNESAFE = "MagneSafe";
	public static final String WOOSIM = "Woosim";
	public static final String CMP10 = "CMP10";

	private final String sModel;
	private final InputStream fromApp;
	private final OutputStream toApp;

	public SerialSwipeReader(String sModel, InputStream fromApp, OutputStream toApp) {
		this.sModel = sModel;
		this.fromApp = fromApp;
		this.toApp = toApp;
	}

	/** Runs until the app's pre_disconnect or a broken stream. */
	public void run() {
		String sHeard = "";
		boolean bSwiped = false;
		try {
			while (true) {
				while (fromApp.available() > 0) {
					sHeard += (char) fromApp.read();
				}
				if (sHeard.contains(command(false))) {
					return;
				}
				if (!bSwiped && sHeard.contains(command(true)) && "swipe".equals(PresentedCard.mode)) {
					toApp.write(swipe());
					toApp.flush();
					bSwiped = true;
				}
				Thread.sleep(20);
			}
		} catch (IOException e) {
			return;
		} catch (InterruptedException e) {
			return;
		}
	}

	/** The arming command (empty for the MagneSafe) or the disconnect command, as chars 0-255. */
	private String command(boolean bArm) {
		if (WOOSIM.equals(sModel)) {
			return bArm ? "\u001bME" : "\u0004\u001b@";
		}
		if (CMP10.equals(sModel)) {
			return bArm ? "\u001b?\u0001" : "\u001b+";
		}
		return bArm ? "" : "0200\r";
	}

	private byte[] swipe() {
		String track1 = PresentedCard.track1 == null ? "" : PresentedCard.track1;
		String track2 = PresentedCard.track2 == null ? "" : PresentedCard.track2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (WOOSIM.equals(sModel)) {
			out.writeBytes(("\u0002C11\u001c" + body(track1) + "\u001c" + body(track2) + "\u001c\u0003").getBytes(StandardCharsets.ISO_8859_1));
		} else if (CMP10.equals(sModel)) {
			for (String track : new String[] {track1, track2}) {
				if (!track.isEmpty()) {
					out.writeBytes(track.getBytes(StandardCharsets.US_ASCII));
					out.write(0xF1);
				}
			}
		} else {
			out.writeBytes((track1 + track2).getBytes(StandardCharsets.US_ASCII));
		}
		return out.toByteArray();
	}

	/** A track without its start and end sentinels. */
	private static String body(String track) {
		return track.length() < 2 ? track : track.substring(1, track.length() - 1);
	}
}
