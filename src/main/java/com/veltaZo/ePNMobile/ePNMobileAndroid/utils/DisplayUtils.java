package com.veltaZo.ePNMobile.ePNMobileAndroid.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Point;

import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.BannerFragmentPhone;

/**
 * Sizes dialogs as a share of the screen and gives the height of the phone banner, under which
 * the top-aligned dialogs are placed.
 */
public class DisplayUtils {

    /**
     * Height in pixels of the BannerFragmentPhone view of the activity; 0 while no banner is shown
     * (PayDetail removes it while its keypad is up).
     */
    public static int getBannerHeight(Activity activity) {
        Fragment banner = activity.getFragmentManager().findFragmentByTag(BannerFragmentPhone.BANNER_FRAGMENT_PHONE_TAG);
        if (banner == null || banner.getView() == null) {
            return 0;
        }
        return banner.getView().getHeight();
    }

    /**
     * Sets the dialog's window to heightRatio of the screen height and widthRatio of its width,
     * e.g. 0.6, 0.6 on a 1080x1920 screen gives 648x1152.
     */
    public static void scaleDisplaySize(Activity activity, Dialog dialog, double heightRatio, double widthRatio) {
        Point size = getScreenSize(activity);
        dialog.getWindow().setLayout((int) (size.x * widthRatio), (int) (size.y * heightRatio));
    }

    /**
     * For the phone dialogs that sit below the banner: ratio of the screen width and of the screen
     * height left under the banner.
     */
    public static void scaleDisplaySizePhone(Activity activity, Dialog dialog, double ratio) {
        Point size = getScreenSize(activity);
        int height = size.y - getBannerHeight(activity);
        dialog.getWindow().setLayout((int) (size.x * ratio), (int) (height * ratio));
    }

    private static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
