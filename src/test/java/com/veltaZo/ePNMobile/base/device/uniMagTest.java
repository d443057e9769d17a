/*
 * Drives the uniMag reader through a presented swipe and checks the parsed card data: the number
 * masked to its last four digits, the expiry and the first name.
 */
package com.veltaZo.ePNMobile.base.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.veltaZo.ePNMobile.base.util.SerialCardData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.PresentedCard;

@RunWith(RobolectricTestRunner.class)
public class uniMagTest {

	@After
	public void tearDown() {
		// PresentedCard holds static fields, so they are reset after each test.
		PresentedCard.reset();
	}

	@Test
	public void swipedCardBecomesMaskedCardData() {
		PresentedCard.mode = "swipe";
		PresentedCard.track1 = "%B4111111111111111^DOE/JANE^2712101?";
		PresentedCard.track2 = ";4111111111111111=2712101?";
		// The config load runs on the calling thread, so the reader connects when the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		uniMag reader = new uniMag(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		reader.onResume();
		// Idling runs what the reader posted to the main looper while resuming.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(reader.startSwipe());
		shadowOf(Looper.getMainLooper()).idle();

		// From track 1, 2712 gives year 27 and month 12, DOE/JANE gives first name JANE, and
		// 4111111111111111 masks to X1111.
		SerialCardData card = reader.parse_swipe();
		assertEquals("X1111", card.getTruncatedCardNum());
		assertEquals("12", card.getExpMM());
		assertEquals("27", card.getExpYY());
		assertEquals("JANE", card.getFirstName());
	}
}
