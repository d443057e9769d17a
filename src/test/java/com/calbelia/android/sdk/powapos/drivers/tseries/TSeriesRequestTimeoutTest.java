/*
 * Sends a firmware-version request to a hub whose send() drops the bytes. With no answer, the
 * request must report the error "Timeout" through its event receiver and never call its result
 * receiver.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSeriesRequestTimeoutTest {

	private String sError;
	private Object reply;

	@Test
	public void requestWithoutAnswerTimesOut() {
		PowaDeviceConn silentHub = new PowaDeviceConn(RuntimeEnvironment.getApplication(), null) {
			public void bind() {}
			public void unbind() {}
			public boolean isBound() { return true; }
			public void send(byte[] data) {}
		};
		PowaReqMsg request = new TSeriesRequestFirmwareVersionMsg(silentHub, new PowaReqMsg.Receiver() {
			public void onReceive(PowaReqMsg message, byte[] data, Object result) {
				reply = result;
			}
		});
		request.setEventReceiver(new PowaMsg.Event() {
			public void onError(String error) {
				sError = error;
			}
			public void onEvent(PowaMsgHeader header, byte[] data) {}
		});

		request.send();
		// Robolectric's paused main looper advances its clock only on idleFor; at 4900 ms the
		// request must still be waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(sError);
		// 200 ms more brings the clock to 5100 ms, so the timeout fires between 4900 and 5100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		assertEquals("Timeout", sError);
		assertNull(reply);
	}
}
