package MD5;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of the bytes given to update(), as lower-case hex. Each request's Verification value
 * is the digest of its comma-joined fields.
 */
public class MD5_2 {
	private MessageDigest myDigest;

	public MD5_2() {
		try {
			myDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides MD5
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] input) {
		myDigest.update(input);
	}

	/**
	 * Completes the digest, so the next update() starts a new one.
	 */
	public String getHexString() {
		byte[] hash = myDigest.digest();
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
