/*
 * Checks the ABA routing checksum: the digits, weighted 3, 7, 1 in turn, must sum to a multiple of
 * 10; 111111118 sums to 40 and 111111119 to 41.
 */
package com.veltaZo.ePNMobile.base.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltaZo.ePNMobile.base.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckDataTest {

	@Test
	public void routingNumberNeedsAbaCheckDigit() {
		CheckData check = Transaction.getTransaction().Check;

		check.Routing = "111111118";
		assertTrue(check.isRoutingGood());

		check.Routing = "111111119";
		assertFalse(check.isRoutingGood());
	}
}
