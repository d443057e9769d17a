// Stand-in: the encrypting card reader behind the symevan drivers (the audio-jack reader of
// com.symevan.emv.EMVHandler and the Bluetooth reader of com.symevan.spp.SppHandler), no vendor
// code. It looks at standin.PresentedCard and answers the reader commands the app sends.
//
// Card payload of a swipe ("encryption" = a plain, reversible encoding):
//   P = track1 + track2 of the presented card (a missing track is left out), ASCII, padded with
//       0x00 bytes to 120 bytes (a longer P is not padded);
//   E = every byte of P XOR 0xA5;
//   payload = E, then the last four digits of the PAN in ASCII (4 bytes, the PAN read from track 2
//       between ';' and '=', else from track 1 between "%B" and '^'), then 12 bytes 0x00;
//   delivered as lower-case two-digit hex bytes separated by single spaces ("d5 e7 ...").
// The app strips the spaces and posts the hex as EncData/EncCardData (EncFormat SYMEVAN). To
// reverse: hex to bytes, drop the last 16 bytes, XOR 0xA5, drop trailing 0x00 bytes; a text
// starting with '%' holds track 1 up to and including its first '?', the rest is track 2.
// E never holds two '0' hex digits in a row, so the first run of 16 '0' digits is the one after
// the last four digits, where the app looks for them.
package standin;

public class SymevanReader {
	/** Reader command: send the firmware version text */
	public static final String CMD_VERSION = "01 04";
	/** Reader command: reset the chip card in the slot and answer with status byte + ATR */
	public static final String CMD_IC_RESET = "02 01";

	private static final int XOR_KEY = 0xA5;
	private static final int MIN_TRACK_BYTES = 120;

	private String sVersion;
	private String sLastSeen;

	public SymevanReader(String sVersion) {
		this.sVersion = sVersion;
	}

	/**
	 * The presented card's mode ("swipe", "insert", ...) when the presentation changed since the
	 * last look, otherwise null. The first look counts as a change, so a card already presented
	 * is read once by a new reader (the drivers make one per connection).
	 */
	public String nextPresentation() {
		String sSeen = PresentedCard.mode + "|" + PresentedCard.track1 + "|" + PresentedCard.track2;
		if (sSeen.equals(sLastSeen)) {
			return null;
		}
		sLastSeen = sSeen;
		return PresentedCard.mode;
	}

	/** The swiped card as the reader sends it (see the top of this file). */
	public String swipePayload() {
		String track1 = PresentedCard.track1 == null ? "" : PresentedCard.track1;
		String track2 = PresentedCard.track2 == null ? "" : PresentedCard.track2;
		byte[] plain = (track1 + track2).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		String sLastFour = lastFour(track1, track2);
		int iPlain = Math.max(plain.length, MIN_TRACK_BYTES);
		byte[] payload = new byte[iPlain + sLastFour.length() + 12];
		for (int i = 0; i < iPlain; i++) {
			payload[i] = (byte) ((i < plain.length ? plain[i] : 0) ^ XOR_KEY);
		}
		for (int i = 0; i < sLastFour.length(); i++) {
			payload[iPlain + i] = (byte) sLastFour.charAt(i);
		}
		return toHex(payload);
	}

	/** The reply to a reader command as hex bytes, or null for a command without a reply. */
	public String answer(String sCommand) {
		if (CMD_VERSION.equals(sCommand)) {
			return toHex(("\"" + sVersion + "\"\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		}
		if (CMD_IC_RESET.equals(sCommand)) {
			// status 00 with the shortest ATR (TS 3b, T0 00), or ff and an empty ATR
			return "insert".equals(PresentedCard.mode) ? "00 3b 00" : "ff 3f 00 00 00 00 00 00 00 00";
		}
		return null;
	}

	private static String lastFour(String track1, String track2) {
		String pan = "";
		if (track2.indexOf('=') > 0) {
			pan = track2.substring(track2.startsWith(";") ? 1 : 0, track2.indexOf('='));
		} else if (track1.startsWith("%B") && track1.indexOf('^') > 0) {
			pan = track1.substring(2, track1.indexOf('^'));
		}
		return pan.length() > 4 ? pan.substring(pan.length() - 4) : pan;
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
