/*
 * Checks that TlvUtil.getValue finds a tag both at the top level and inside nested constructed
 * templates, steps over a padding byte, and returns null for a tag absent from the data.
 */
package brarolin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import brarolin.iso7816emv.EmvTags;

import fr.devnied.bitlib.BytesUtils;

import org.junit.Test;

public class TlvUtilTest {

	// 9F39 07, then template 70 holding template 77 (long-form length 81 0B) holding 5F20 and 8A,
	// then padding 00 and DF15
	private final byte[] data = BytesUtils.fromString(
			"9F390107 700E 7781 0B 5F2004534D4954 8A023030 00 DF1502 1234");

	@Test
	public void findsValuesAtTopLevelAndInsideNestedTemplates() {
		assertArrayEquals(new byte[] { 0x07 }, TlvUtil.getValue(data, EmvTags.POINT_OF_SERVICE_ENTRY_MODE));
		assertArrayEquals("SMIT".getBytes(), TlvUtil.getValue(data, EmvTags.CARDHOLDER_NAME));
		assertArrayEquals("00".getBytes(), TlvUtil.getValue(data, EmvTags.AUTHORISATION_RESPONSE_CODE));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, TlvUtil.getValue(data, EmvTags.PAN_MASKED));
		// No CVM results tag is encoded, so the search must end with null rather than an
		// exception.
		assertNull(TlvUtil.getValue(data, EmvTags.CVM_RESULTS));
	}
}
