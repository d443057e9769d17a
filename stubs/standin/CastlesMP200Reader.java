// Stand-in for the Castles MP200 card reader (the device at the far end of the Bluetooth serial link):
// its protocol as base.device.CastlesMP200, base.util.MP200 and brarolin.iso7816emv.EmvTags speak it.
// The card comes from standin.PresentedCard; the tip the customer keys on the reader's tip menu is sTip
// (null: no tip). It reads the app's frames from one stream and answers each command frame with one
// frame on the other (a run wires them to a Bluetooth socket).
//
// Frames both ways: 2-byte big-endian length of the rest, body, LRC (XOR of the body bytes); a body is a
// command or answer byte, then TLV items.
//  6A trigger payment (9C tran type, 9F02 amount, DF01 tip menu, DF04 AID selection, DF02 chip on, DF03
//     contactless on): the reader takes the presented card if its way of presentation is on (a swipe
//     always is; otherwise it keeps waiting) and answers
//       52 chip / 53 swipe / 54 contactless + card data: ready to go online;
//       43 chip / 45 contactless + card data: the chip declined offline (PresentedCard.chip "decline");
//       A0 00 transaction error: the chip does not answer ("mute").
//     Card data: 5A PAN, 57 track 2 equivalent, 5F20 name, 5F24 expiry YYMMDD, 9C, 9F02 amount plus the
//     keyed tip when the tip menu is on, 9F39 entry mode (05 chip, 07 contactless chip, 90 swipe), 9F34
//     CVM results 1E0300 (signature), DF11 KSN, DF12 track 2 (the stand-in holds no keys: in clear),
//     DF15 masked PAN (hidden digits F).
//  72 chip / 74 contactless continue (8A from the host): the chip approves when the first 8A is "00":
//     42 / 44 approved, 43 / 45 declined; A0 03 card error when the chip fails ("fail").
//  73 swipe continue (8A), 67 display image: answered with the accept frame (body 00 00).
//  63 cancel: the transaction ends, no answer. A frame with a wrong LRC: B0 02; an unknown command: B0 03.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class CastlesMP200Reader extends Thread {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static int iKeyCounter;

	/** The tip the customer keys on the reader's tip menu, e.g. "3.00"; null skips it */
	public String sTip = System.getProperty("standin.mp200.tip");

	private final InputStream fromApp;
	private final OutputStream toApp;

	public CastlesMP200Reader(InputStream fromApp, OutputStream toApp) {
		this.fromApp = fromApp;
		this.toApp = toApp;
		setName("standin-MP200");
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			int iHigh;
			while ((iHigh = fromApp.read()) >= 0) {
				byte[] frame = fromApp.readNBytes((iHigh << 8) | fromApp.read());
				byte[] body = Arrays.copyOf(frame, frame.length - 1);
				if (lrc(body) != frame[frame.length - 1]) {
					send((byte) 0xB0, new byte[] {0x02});
				} else {
					answer(body);
				}
			}
		} catch (IOException e) {
			// the link is closed
		}
	}

	private void answer(byte[] body) throws IOException {
		switch (body[0]) {
		case 0x6A:
			trigger(tlv(body));
			break;
		case 0x72:
		case 0x74:
			byte[] arc = tlv(body).get("8A");
			boolean bApproved = arc != null && new String(arc).equals("00");
			if (PresentedCard.chip.equals("fail")) {
				send((byte) 0xA0, new byte[] {0x03});
			} else {
				send((byte) (body[0] == 0x72 ? (bApproved ? 0x42 : 0x43) : (bApproved ? 0x44 : 0x45)), new byte[0]);
			}
			break;
		case 0x73:
		case 0x67:
			send((byte) 0x00, new byte[] {0x00});
			break;
		case 0x63:
			break;
		default:
			send((byte) 0xB0, new byte[] {0x03});
		}
	}

	private void trigger(Map<String, byte[]> request) throws IOException {
		boolean bChip = on(request, "DF02");
		boolean bContactless = on(request, "DF03");
		byte code = PresentedCard.mode.equals("swipe") ? (byte) 0x53 : PresentedCard.mode.equals("insert") && bChip ? (byte) 0x52
				: PresentedCard.mode.equals("tap") && bContactless ? (byte) 0x54 : 0;
		if (code == 0) {
			return;
		}
		if (code != 0x53 && PresentedCard.chip.equals("mute")) {
			send((byte) 0xA0, new byte[] {0x00});
			return;
		}
		long lCents = Long.parseLong(HEX.formatHex(request.get("9F02")));
		if (on(request, "DF01") && sTip != null) {
			lCents += new BigDecimal(sTip).movePointRight(2).longValueExact();
		}
		byte[] card = cardData(code, lCents, request.get("9C"));
		if (code != 0x53 && PresentedCard.chip.equals("decline")) {
			code = code == 0x52 ? (byte) 0x43 : (byte) 0x45;
		}
		send(code, card);
	}

	/** The presented card as the reader reports it */
	private byte[] cardData(byte code, long lCents, byte[] tranType) {
		String sPan = PresentedCard.pan;
		String sExpiry = PresentedCard.expiry;
		YearMonth month = YearMonth.of(2000 + Integer.parseInt(sExpiry.substring(0, 2)), Integer.parseInt(sExpiry.substring(2, 4)));
		String sTrack2 = PresentedCard.track2.replace(";", "").replace("?", "");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		item(data, "5A", HEX.parseHex(padF(sPan)));
		item(data, "57", HEX.parseHex(padF(sTrack2.replace('=', 'D'))));
		item(data, "5F20", PresentedCard.name.getBytes());
		item(data, "5F24", HEX.parseHex(sExpiry + month.lengthOfMonth()));
		item(data, "9C", tranType);
		item(data, "9F02", HEX.parseHex(String.format("%012d", lCents)));
		item(data, "9F39", new byte[] {code == 0x52 ? (byte) 0x05 : code == 0x54 ? (byte) 0x07 : (byte) 0x90});
		item(data, "9F34", new byte[] {0x1E, 0x03, 0x00});
		item(data, "DF11", HEX.parseHex(String.format("FFFF%016X", ++iKeyCounter)));
		item(data, "DF12", sTrack2.getBytes());
		item(data, "DF15", HEX.parseHex(padF(sPan.substring(0, 6) + "F".repeat(sPan.length() - 10) + sPan.substring(sPan.length() - 4))));
		return data.toByteArray();
	}

	private void send(byte code, byte[] rest) throws IOException {
		byte[] body = new byte[rest.length + 1];
		body[0] = code;
		System.arraycopy(rest, 0, body, 1, rest.length);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write((body.length + 1) >> 8);
		frame.write(body.length + 1);
		frame.writeBytes(body);
		frame.write(lrc(body));
		toApp.write(frame.toByteArray());
		toApp.flush();
	}

	private static byte lrc(byte[] body) {
		byte lrc = 0;
		for (byte b : body) {
			lrc ^= b;
		}
		return lrc;
	}

	/** The TLV items after the command byte, by upper-case hex tag; the first of a tag counts */
	private static Map<String, byte[]> tlv(byte[] body) {
		Map<String, byte[]> items = new HashMap<String, byte[]>();
		int i = 1;
		while (i < body.length) {
			int iTag = i;
			if ((body[i++] & 0x1F) == 0x1F) {
				while ((body[i++] & 0x80) != 0) {
				}
			}
			String sTag = HEX.formatHex(body, iTag, i);
			int iLength = body[i++] & 0xFF;
			items.putIfAbsent(sTag, Arrays.copyOfRange(body, i, i + iLength));
			i += iLength;
		}
		return items;
	}

	private static boolean on(Map<String, byte[]> request, String sTag) {
		return request.containsKey(sTag) && request.get(sTag)[0] == 1;
	}

	private static void item(ByteArrayOutputStream data, String sTag, byte[] value) {
		data.writeBytes(HEX.parseHex(sTag));
		data.write(value.length);
		data.writeBytes(value);
	}

	private static String padF(String sDigits) {
		return sDigits.length() % 2 == 0 ? sDigits : sDigits + "F";
	}
}
