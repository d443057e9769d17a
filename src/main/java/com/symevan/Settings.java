package com.symevan;

import com.symevan.emv.EMVHandler;
import com.symevan.spp.SppHandler;

/**
 * Reader commands that answer at once, sent through the audio (EMVHandler) or Bluetooth
 * (SppHandler) driver.
 */
public class Settings
{
	// Resets the chip card in the reader's slot
	private static final String IC_RESET = "02 01";

	private EMVHandler emvHandler;
	private SppHandler sppHandler;

	public Settings(EMVHandler handler) {
		this.emvHandler = handler;
	}

	public Settings(SppHandler handler) {
		this.sppHandler = handler;
	}

	/**
	 * The reply in lower-case hex bytes: a status byte, then the card's answer to reset, such as
	 * "00 3b 00". An empty slot answers "ff 3f 00 00 00 00 00 00 00 00". null when the reader
	 * does not answer.
	 */
	public String icReset() {
		if (this.emvHandler != null) {
			return this.emvHandler.transceive(IC_RESET);
		}
		return this.sppHandler.transceive(IC_RESET);
	}
}
