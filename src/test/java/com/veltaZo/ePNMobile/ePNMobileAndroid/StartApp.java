package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the app as Android does, from the
 * manifest's launcher, against the gateway stand-in, and follows the screens it opens by itself.
 * Each Activity reached is printed and saved as target/screens/N-Name.png. With
 * -Dstart.terminal=080880:9123 the run starts on an activated, configured terminal.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		String terminal = System.getProperty("start.terminal", "");
		if (terminal.length() > 0) {
			configure(terminal);
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity activity = open(launch);
		for (int screen = 1; activity != null; screen++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
			System.out.println("Activity reached: " + activity.getClass().getSimpleName());
			save(activity, new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
			Intent next = next(activity);
			activity = next == null ? null : open(next);
		}
	}

	private static void save(Activity activity, File file) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: " + file);
	}
}
