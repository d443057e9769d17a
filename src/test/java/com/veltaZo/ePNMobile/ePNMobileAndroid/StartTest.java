/*
 * Robolectric tests of start-up. They check that the manifest's application class is created and
 * that a value written to Globals.myMap reads back through a new ePNMap opened under
 * full_app_name. Both R classes must give the same id and text, and the splash screen's target
 * must depend on the terminal passed to configure.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.ePNMap;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryActivity;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.NewInstall;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its manifest; the splash routes by what the map holds. */
public class StartTest extends AppTestBase {

	@Test
	public void applicationStartsAndTheMapPersists() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PhoneApplication);
		Globals.myMap.addMapItem("Swiper", "None");
		// A second map, opened separately under the app's full name, is used so the check reads
		// what was stored rather than the same object's memory.
		ePNMap reopened = new ePNMap(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.full_app_name));
		assertEquals("None", reopened.getValue("Swiper"));
	}

	@Test
	public void pinnedStringIsTheSameThroughBothRClasses() {
		assertEquals(com.veltaZo.ePNMobile.R.string.url_transact, R.string.url_transact);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.full_app_name),
				RuntimeEnvironment.getApplication().getString(com.veltaZo.ePNMobile.R.string.full_app_name));
	}

	@Test
	public void splashRoutesAFirstStartToNewInstall() {
		// No configure call here, so the splash sees a map with no terminal and must route to
		// NewInstall.
		assertEquals(NewInstall.class.getName(), splashTarget().getComponent().getClassName());
	}

	@Test
	public void splashRoutesAConfiguredTerminalHome() {
		configure("080880:9123");
		assertEquals(PayInfo.class.getName(), splashTarget().getComponent().getClassName());
		// Only the part after the colon differs from the line above, and that alone moves the
		// expected home screen from PayInfo to InventoryActivity.
		configure("080880:9200");
		assertEquals(InventoryActivity.class.getName(), splashTarget().getComponent().getClassName());
	}
}
