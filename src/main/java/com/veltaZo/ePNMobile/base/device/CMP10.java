package com.veltaZo.ePNMobile.base.device;

import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.SerialMessage;

/**
 * Printer and swiper on BTDevice, printing 32 characters per line.
 */
public class CMP10 extends BTDevice {

	public CMP10() {
		DEFAULT_FONT = 0;
		PRINT_WIDTH = 32;
	}

	@Override
	public SerialMessage swipe_prepare() {
		SerialMessage myMessage = new SerialMessage(false);
		myMessage.appendByte((byte) 0x1B);
		myMessage.appendByte((byte) 0x3F);
		myMessage.appendByte((byte) 0x1);
		return myMessage;
	}

	@Override
	public SerialMessage swipe_cancel() {
		// Empty message, so nothing is sent to cancel a swipe.
		return new SerialMessage(false);
	}

	@Override
	public SerialMessage pre_disconnect() {
		SerialMessage myMessage = new SerialMessage(false);
		myMessage.appendByte((byte) 0x1B);
		myMessage.appendByte((byte) 0x2B);
		return myMessage;
	}

	@Override
	public SerialMessage test_connect() {
		SerialMessage myMessage = new SerialMessage(false);
		myMessage.appendByte((byte) 0x1B);
		myMessage.appendByte((byte) 0x40);

		// Select Fire Command
		myMessage.appendByte((byte) 0x1D);
		myMessage.appendByte((byte) 0x29);
		myMessage.appendByte((byte) 1);
		myMessage.appendByte((byte) 0);

		// Select Button Debounce Delay
		myMessage.appendByte((byte) 0x1D);
		myMessage.appendByte((byte) 0x29);
		myMessage.appendByte((byte) 4);
		myMessage.appendByte((byte) 1);

		// Select Timeout Setting
		myMessage.appendByte((byte) 0x1D);
		myMessage.appendByte((byte) 0x29);
		myMessage.appendByte((byte) 5);
		myMessage.appendByte((byte) 0);

		// Serial Receive Setting
		myMessage.appendByte((byte) 0x1D);
		myMessage.appendByte((byte) 0x29);
		myMessage.appendByte((byte) 7);
		myMessage.appendByte((byte) 0);

		// Select Country Specific Character Set (USA)
		myMessage.appendByte((byte) 0x1B);
		myMessage.appendByte((byte) 0x52);
		myMessage.appendByte((byte) 0);

		myMessage.appendByte((byte) 0x1B);
		myMessage.appendByte((byte) 0x20);
		myMessage.appendByte((byte) 0);

		// Select Line Spacing
		myMessage.appendByte((byte) 0x1B);
		myMessage.appendByte((byte) 0x33);
		myMessage.appendByte((byte) 5);

		// Move to Next Line
		myMessage.appendByte((byte) 0xA);

		return myMessage;
	}

	@Override
	public SerialCardData parse_swipe(SerialMessage inSwipe) {
		SerialMessage cleanSwipe = cleanResponse(inSwipe);
		SerialCardData newCard = new SerialCardData();
		newCard.SetTrack(cleanSwipe);

		return newCard;
	}

	/**
	 * Drops every 0xF1, 0xF2 and 0x00 byte and keeps the rest in order.
	 */
	private SerialMessage cleanResponse(SerialMessage swipe) {
		SerialMessage tmpMessage = new SerialMessage(false);
		int mSize = swipe.length();
		byte tmpByte;
		for (int i = 0; i < mSize; i++) {
			tmpByte = swipe.getByte(i);
			if ((tmpByte != (byte) 0xF1) && (tmpByte != (byte) 0xF2)
					&& (tmpByte != 0)) {
				tmpMessage.appendByte(tmpByte);
			}
		}

		return tmpMessage;
	}

	@Override
	public SerialMessage getPrintPNG(byte[] bPNG) {
		SerialMessage myMessage = super.getPrintPNG(bPNG);

		// raster image data, width is sent in whole bytes of 8 dots

		int mLeft = 0;
		// Narrower images are centred. For example, a 20-dot gap gives 10 dots of left padding.
		if (this.imgBMP.getWidth() < DRAW_WIDTH) {
			mLeft = (DRAW_WIDTH - this.imgBMP.getWidth()) / 2;
		}

		int mLineWidth = imgBMP.getWidth();
		int mLineHeight = imgBMP.getHeight();
		int eights = 0;
		byte tmpByte = 0;
		int totalWidth = mLineWidth + mLeft;

		// eights is totalWidth / 8 rounded up: 342 dots gives 43 bytes. The width and height bytes
		// are cast, so values over 255 wrap.
		if (totalWidth % 8 > 0) {
			eights++;
		}
		eights = eights + (totalWidth / 8);
		myMessage.appendByte((byte) 0x1D);
		myMessage.appendByte((byte) 0x2A);
		myMessage.appendByte((byte) eights);
		myMessage.appendByte((byte) mLineHeight);

		for (int y = 0; y < mLineHeight; y++) {
			// Rows are padded to eights * 8 bits. Pixels are placed only for mLeft <= x <
			// totalWidth, and showPixel gets image-relative x.
			for (int x = 0; x < (eights * 8); x++) {
				tmpByte <<= 1;
				if (x >= mLeft && x < totalWidth) {
					if (showPixel(x - mLeft, y)) {
						tmpByte |= 1;
					}
				}
				// After every 8 columns the byte is reversed, so the leftmost dot of each group is
				// sent in bit 0.
				if ((x % 8) == 7) {
					tmpByte = reverseBitOrder(tmpByte);
					myMessage.appendByte(tmpByte);
					tmpByte = 0;
				}
			}
		}

		myMessage.appendByte((byte) 0x1D);
		myMessage.appendByte((byte) 0x2F);
		myMessage.appendByte((byte) 0x0);
		
		myMessage.appendByte((byte) 0x1B);
		myMessage.appendByte((byte) 0x5F);

		// Move to Next Line
		myMessage.appendByte((byte) 0xA);

		return myMessage;
	}

	// NOTE SHOULD ONLY BE USED BY THE CMP10 FOR MID LINE PRINTING
	@Override
	public SerialMessage getMidLine() {
		// 8 zero padding bytes plus 176 stripe bytes give the 184 count sent below.
		int offset = 0;
		SerialMessage myMessage = new SerialMessage(false);

		myMessage.appendByte((byte) 0x1B);
		myMessage.appendByte((byte) 0x2A);

		myMessage.appendByte((byte) 0);

		myMessage.appendByte((byte) 184); // Total Width Plus Offset

		myMessage.appendByte((byte) 0); // Left Offset, Not Needed, 8 Place Holders Needed to Push to Center Line

		// Left Offset Place Holders
		for (int i = 0; i < 8; i++) {
			myMessage.appendByte((byte) 0x0);
		}

		// Print the thin mid-line stripe
		for (int i = offset; i < 176; i++) {
			myMessage.appendByte((byte) 0x10);
		}

		// Move to Next Line
		myMessage.appendByte((byte) 0xA);

		return myMessage;
	}

	// NOTE SHOULD ONLY BE USED BY THE CMP10 - TEST PRNTER
	public SerialMessage getPrintTest() {
		// Test pattern 44 bytes (352 dots) wide and 50 rows high. addByte flips at rows 0, 4, 8
		// and so on, so rows 0–3 send 0x0F after reversal and rows 4–7 send 0xF0: 12 full bands
		// plus a 2-row band.
		SerialMessage myMessage = super.getPrintTest();

		byte tmpByte = 1;
		boolean addByte = true;
		int width = 44;
		int stripeHeight = 50; // Height of striped section

		myMessage.appendByte((byte) 0x1D);
		myMessage.appendByte((byte) 0x2A);
		myMessage.appendByte((byte) width); // Width of 44 Bytes
		myMessage.appendByte((byte) stripeHeight);

		// 0x0F = striped pattern
		// 0xF0 = alternate striped pattern
		for (int j = 0; j < stripeHeight; j++) {
			if ((j % 4) == 0) {
				addByte = !addByte;
			}
			for (int i = 0; i < width; i++) {
				if (addByte) {
					tmpByte = (byte) (0x0F);
				} else {
					tmpByte = (byte) (0xF0);
				}
				tmpByte = reverseBitOrder(tmpByte);
				myMessage.appendByte(tmpByte);
			}
		}

		myMessage.appendByte((byte) 0x1D);
		myMessage.appendByte((byte) 0x2F);
		myMessage.appendByte((byte) 0x0);
		
		myMessage.appendByte((byte) 0x1B);
		myMessage.appendByte((byte) 0x5F);

		// Move to Next Line
		myMessage.appendByte((byte) 0xA);

		return myMessage;
	}

	@Override
	public String getName() {
		return "CMP10";
	}
	
	@Override
	public boolean isPrinter(){
		return true;
	}
	
	@Override
	public boolean isSwiper(){
		return true;
	}
	
	/**
	 * For example, 0x01 becomes 0x80 and 0xF0 becomes 0x0F.
	 */
	private byte reverseBitOrder(byte inByte) {
		// Lowest bit of inByte ends up in the highest position after 7 shifts
		byte newByte = inByte;
		byte inBits = (byte) (inByte >>> 1);
		for (int i = 7; i > 0; i--) {
			newByte <<= 1;
			newByte |= inBits & 1;
			inBits >>>= 1;
		}
		return newByte;
	}
}
