package brarolin.iso7816emv;

/**
 * Terminal Transaction Qualifiers (tag 9F66), 4 bytes. Byte 1: bit 6 (0x20) EMV mode supported,
 * bit 4 (0x08) offline-only reader.
 */
public class TerminalTransactionQualifiers {

	private final byte[] data = new byte[4];

	public void setContactlessEMVmodeSupported(final boolean value) {
		setBit(0, 0x20, value);
	}

	public void setReaderIsOfflineOnly(final boolean value) {
		setBit(0, 0x08, value);
	}

	public byte[] getBytes() {
		return data.clone();
	}

	private void setBit(final int index, final int mask, final boolean value) {
		if (value) {
			data[index] |= mask;
		} else {
			data[index] &= ~mask;
		}
	}
}
