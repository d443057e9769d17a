// Stand-in for the card-payment gateway: reads the card out of a sale request (keyed, track, EMV TLV, symevan payload)
// and checks it (Luhn check digit, expiry).
package gateway;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

class Cards {

	/** {PAN, YYMM, name} of the card in a sale request, or null when none can be read. */
	static String[] read(List<String[]> p) {
		String data = nz(Gateway.param(p, "CardData"));
		if ("SYMEVAN".equals(Gateway.param(p, "EncFormat"))) {
			return symevan(nz(Gateway.param(p, "EncData")));
		}
		if (Gateway.param(p, "EmvData") != null) {
			String[] card = new String[3];
			try {
				tlv(Base64.getDecoder().decode(Gateway.param(p, "EmvData")), card);
			} catch (RuntimeException e) {
				return null;
			}
			return card[0] == null ? null : card;
		}
		// a BBPOS swipe "KSN|track 2|track 1": its reader stand-in sends the tracks in clear
		if ("BBPOS".equals(Gateway.param(p, "EncFormat")) && data.indexOf('|') > 0) {
			data = data.substring(data.indexOf('|') + 1);
		}
		if (data.matches("\\d{12,19}")) {
			return new String[] {data, nz(Gateway.param(p, "ExpYear")) + nz(Gateway.param(p, "ExpMonth")), ""};
		}
		return track(data);
	}

	/** {PAN, YYMM, name} from a track 1 (%B...^...^YYMM...?) or track 2 (;PAN=YYMM...?), or null. */
	static String[] track(String t) {
		if (t.startsWith("%B") && t.split("\\^").length >= 3) {
			String[] f = t.substring(2).split("\\^");
			return new String[] {f[0], f[2].length() >= 4 ? f[2].substring(0, 4) : "", f[1]};
		}
		int eq = t.indexOf('=');
		if (t.startsWith(";") && eq > 0 && t.length() >= eq + 5) {
			return new String[] {t.substring(1, eq), t.substring(eq + 1, eq + 5), ""};
		}
		return null;
	}

	/** The symevan reader payload: hex of (tracks XOR 0xA5, zero padded) + last four + 12 zero bytes. */
	static String[] symevan(String hex) {
		String t = symevanText(hex);
		String[] card = track(t);
		if (card == null && t.indexOf('?') > 0) {
			card = track(t.substring(t.indexOf('?') + 1));
		}
		return card;
	}

	/** The clear tracks inside a symevan payload, or "". */
	static String symevanText(String hex) {
		if (!hex.matches("([0-9a-fA-F]{2})+") || hex.length() < 34) {
			return "";
		}
		byte[] b = Gateway.unhex(hex);
		int n = b.length - 16;
		for (int i = 0; i < n; i++) {
			b[i] ^= (byte) 0xA5;
		}
		while (n > 0 && b[n - 1] == 0) {
			n--;
		}
		return new String(b, 0, n, StandardCharsets.US_ASCII);
	}

	/** Fills {PAN, YYMM, name} from EMV tags 5A, 5F24, 57 and 5F20, walking constructed templates. */
	private static void tlv(byte[] b, String[] card) {
		int i = 0;
		while (i < b.length) {
			int first = b[i] & 0xFF;
			int tag = first;
			i++;
			if ((first & 0x1F) == 0x1F) {
				do {
					tag = (tag << 8) | (b[i] & 0xFF);
				} while ((b[i++] & 0x80) != 0);
			}
			int len = b[i++] & 0xFF;
			if (len > 0x80) {
				int count = len & 0x7F;
				len = 0;
				for (int k = 0; k < count; k++) {
					len = (len << 8) | (b[i++] & 0xFF);
				}
			}
			byte[] value = java.util.Arrays.copyOfRange(b, i, Math.min(b.length, i + len));
			i += len;
			String hex = hexOf(value);
			if ((first & 0x20) != 0) {
				tlv(value, card);
			} else if (tag == 0x5A) {
				card[0] = hex.replace("F", "").replace("f", "");
			} else if (tag == 0x5F24 && hex.length() >= 4) {
				card[1] = hex.substring(0, 4);
			} else if (tag == 0x5F20) {
				card[2] = new String(value, StandardCharsets.US_ASCII).trim();
			} else if (tag == 0x57 && hex.toUpperCase().indexOf('D') > 0) {
				int d = hex.toUpperCase().indexOf('D');
				card[0] = card[0] == null ? hex.substring(0, d) : card[0];
				card[1] = card[1] == null && hex.length() >= d + 5 ? hex.substring(d + 1, d + 5) : card[1];
			}
		}
	}

	static boolean luhn(String pan) {
		if (!pan.matches("\\d{12,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	/** True when YYMM is not a month or lies before this month. */
	static boolean expired(String yymm) {
		if (yymm == null || !yymm.matches("\\d\\d(0[1-9]|1[0-2])")) {
			return true;
		}
		Calendar now = Calendar.getInstance();
		int card = (2000 + Integer.parseInt(yymm.substring(0, 2))) * 12 + Integer.parseInt(yymm.substring(2));
		return card < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
	}

	/** Two-letter brand as in a batch listing: VI, MC, AX, DI or CC. */
	static String brand(String pan) {
		return pan.startsWith("4") ? "VI" : pan.startsWith("5") ? "MC" : pan.startsWith("34") || pan.startsWith("37") ? "AX"
				: pan.startsWith("6") ? "DI" : "CC";
	}

	private static String hexOf(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
