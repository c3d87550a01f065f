package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {
    private static final String TAG = "a";
    private static int counter;
    private static final Pattern ILLEGAL_CHAR_PATTERN = Pattern.compile("[^\\u0000-\\u00FF^\\u2000-\\u201F\\u20AC]");

    /**
     * There is a unique ScreenType for each screen ratio.
     */
    public static enum ScreenType {
        /**
         * 4/3
         */
        PAD_3x4,

        /**
         * Any ratio not covered by the other types.
         */
        PHONE_3_5,

        /**
         * Above 16/9, up to 18.5/9
         */
        PHONE_1x2,

        /**
         * 16/9,16/10
         */
        DEFAULT;
        private String screenScale;

        public String getScreenScale() {
            return screenScale;
        }

        public void setScreenScale(String screenScale) {
            this.screenScale = screenScale;
        }
    }

    private DeviceUtils() {
        // class can not be instantiated.
    }

    /**
     * Determine the screen type of the device.
     * @param app
     * @return
     * 1, If it is a possible tablet device or the screen is at least 6 inches, and the pixel ratio is 4/3, return PAD_3x4. <br/>
     * 2, Otherwise calculate the pixels ratio of the screen to determine which type it is. <br/>
     * 3, PHONE_3_5 if no other type matches, also for a null argument.
     */
    public static ScreenType checkDeviceType(Application app) {

        if (app == null)
            return ScreenType.PHONE_3_5;
        final double size = getTabletScreenSize(app);


        if ((isPossibleTabletDevice(app) || Double.compare(size, 6.0) >= 0) && Float.compare(getScreenRatio(app), 4.0f / 3.0f) == 0) {// 4/3
            return ScreenType.PAD_3x4;
        } else if (Float.compare(getScreenRatio(app), 18.5f / 9.0f) <= 0 && Float.compare(getScreenRatio(app), 16.0f / 9.0f) > 0) {

            return ScreenType.PHONE_1x2;
        } else if (Float.compare(getScreenRatio(app), 16.0f / 9.0f) <= 0 && Float.compare(getScreenRatio(app), 16.0f / 10.0f) > 0) {
            ScreenType.DEFAULT.setScreenScale("16/9");
            return ScreenType.DEFAULT;
        } else if (Float.compare(getScreenRatio(app), 16.0f / 10.0f) == 0) {
            ScreenType.DEFAULT.setScreenScale("16/10");
            return ScreenType.DEFAULT;
        } else {
            // any other ratio
            return ScreenType.PHONE_3_5;
        }

    }

    public static <T extends Parcelable> T copy(T original, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Conver dip to pixels.
     */
    public static int dipToPixels(Context context, float dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Get the display metrics.
     * @param act
     * @return the metrics, or null if argument is null.
     */
    public static DisplayMetrics getDisplayMetrics(FragmentActivity act) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        if (act == null) {
            return null;
        }
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }

    /**
     * get the Manufacturer, system version, device model... etc
     */
    public static String getReadableOsInfo() {
        StringBuilder result = new StringBuilder();

        result.append("Android:" + Build.VERSION.RELEASE + ",").append(Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.DEVICE);
        return result.toString();
    }

    /**
     * Get the ratio of the screen.
     * @param app The Application is a singleton, and life cycle is same with the app!
     * @return the longer side divided by the shorter side
     */
    public static float getScreenRatio(Application app) {
        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        float width = 0f, height = 0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else {
            /*
             * Below API 17 the raw display size is read through reflection with the hidden methods getRawWidth and
             * getRawHeight. If they are not available, the size falls back to getWidth() and getHeight().
             */
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                width = (Integer) mGetRawW.invoke(display);
                height = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                width = display.getWidth();
                height = display.getHeight();
                LogUtils.error("Display Info", "Couldn't use reflection to get the real display metrics.");
            }

        }

        // Calculate the ratio
        if (width > height) {
            return width / height;
        } else {
            return height / width;
        }
    }

    public static int sp2px(Context context, float spValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    public static int getScreenWidth(FragmentActivity act) {
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;

    }

    /**
     * Calculate the size of a tablet device.<br>
     * Screen size can be only calculated when device dpi is available.
     * @param app The application is a singleton, and life cycle is same with the app!
     * @return size in inch, 0 on failure
     */
    public static double getTabletScreenSize(Application app) {
        try {
            DisplayMetrics dm = app.getApplicationContext().getResources().getDisplayMetrics();
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
            return size;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Get the unique device ID
     * @param resolver used to read ANDROID_ID when the serial is empty or unknown
     * @return Return the ID
     */
    public static String getUniquePsuedoID(ContentResolver resolver) {
        String m_szDevIDShort = "35" + Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;

        String serial = Build.SERIAL;

        // try to use the ANDROID_ID if serial is empty or unknown
        if (TextUtils.isEmpty(serial) || Build.UNKNOWN.equals(serial)) {
            serial = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        }

        return HashUtils.getStringHash(m_szDevIDShort + (TextUtils.isEmpty(serial) ? "serial" : serial));
    }

    /**
     * hide soft keyboard.
     * @param context
     * @param tokenHolder
     */
    public static void hideSoftKeyboard(Context context, View tokenHolder) {
        if (tokenHolder == null || tokenHolder.getWindowToken() == null)
            return;
        try {
            InputMethodManager in_mtd = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            in_mtd.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if device is table or not.
     */
    public static boolean isPossibleTabletDevice(Application app) {
        try {
            // 0 (1) if this device cannot place calls (receive incoming calls), then it must not be a phone
            final boolean isCellPhone = ((TelephonyManager) app.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
            if (isCellPhone)
                return true;// (1)

            // (2.1)
            boolean isLayoutSizeLarge = (app.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
            if (isLayoutSizeLarge)
                return true;
            // (2.2)
            isLayoutSizeLarge = (app.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            if (isLayoutSizeLarge)
                return true;
        } catch (Throwable t) {
            return false;
        }
        return false;
    }

    /**
     * Test if mobile device is in land-scape mode.
     * @return True if in land-scape mode.
     */
    public static boolean isScreenLandScape(FragmentActivity act) {
        if (act == null) {
            LogUtils.debug(TAG, "isScreenLandScape: activity == null");
            return false;
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        return width > height;
    }

    /**
     * Test if an email string is in valid format.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Tests a credit card number with the Luhn algorithm. <br/>
     * @param creditNo The credit card number
     * @return True if the credit card number is valid.
     */
    public static boolean isValidLuhnCreditCard(String creditNo) {
        if (TextUtils.isEmpty(creditNo))
            return false;

        if (creditNo.length() < 9)
            return false;

        // walk the digits from the right, doubling every second one
        String reversed = new StringBuffer(creditNo).reverse().toString();
        int oddSum = 0;
        int evenSum = 0;
        for (int i = 0; i < reversed.length(); i++) {
            int digit = Character.digit(reversed.charAt(i), 10);
            if (i % 2 == 0) {
                oddSum += digit;
            } else {
                evenSum += 2 * digit;
                if (digit >= 5) {
                    evenSum -= 9;
                }
            }
        }
        if ((oddSum + evenSum) % 10 == 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Remove illegal character in a string, like emoji.
     * @param content The content to be cleaned up.
     * @return Return cleaned up content.
     */
    public static String removeIllegalCharactorEmoji(String content) {
        if (content == null) {
            return null;
        }
        Matcher mm = ILLEGAL_CHAR_PATTERN.matcher(content);
        while (mm.find()) {
            String group = mm.group();
            content = content.replaceAll(group, "");
            mm = ILLEGAL_CHAR_PATTERN.matcher(content);
        }
        return content;
    }

    /**
     * Check if a string is emoji string.
     * @param content
     * @return True if successful.
     */
    public static boolean isEmojiString(String content) {

        char c = content.charAt(0);
        try {
            LogUtils.debug("Emoji 1:", String.valueOf((int) c));
            if (content.length() >= 2)
                LogUtils.debug("Emoji 2:", String.valueOf((int) content.charAt(1)));
        } catch (Exception e) {
        }

        boolean flag = false;
        if ((0x0023 == c || 0x002a == c || (0x0030 <= c && c <= 0x0039))) {
            if (content.length() > 1) {
                char n = content.charAt(1);
                if (n == 0x20e3 || n == 0xfe0f) {
                    flag = true;
                }
            }
        } else if (0xd83c == c) {
            if (content.length() > 1) {
                char n = content.charAt(1);
                if (n == 0xdc04 || n == 0xdccf || n == 0xdd70 || n == 0xdd71 || n == 0xdd7e || n == 0xdd7f || n == 0xdd8e
                    || (0xdd91 <= n && n <= 0xdd9a) || (0xdde6 <= n && n <= 0xde02) || n == 0xde1a || n == 0xde2f
                    || (0xde32 <= n && n <= 0xde3a) || n == 0xde50 || n == 0xde51
                    || (0xdf00 <= n && n <= 0xdf21) || (0xdf24 <= n && n < 0xdfff)) {
                    flag = true;
                }
            }
        } else if (0xd83d == c) {
            if (content.length() > 1) {
                char n = content.charAt(1);
                if ((0xdc00 <= n && n <= 0xdd3d)
                    || (0xdd49 <= n && n <= 0xdd7a && n != 0xdd4f && n != 0xdd68 && n != 0xdd69 && n != 0xdd6a && n != 0xdd6b
                        && n != 0xdd6c && n != 0xdd6d && n != 0xdd6e && n != 0xdd71 && n != 0xdd72)
                    || n == 0xdd87 || n == 0xdd8a || n == 0xdd8b || n == 0xdd8c || n == 0xdd8d || n == 0xdd90 || n == 0xdd95 || n == 0xdd96
                    || n == 0xdda4 || n == 0xdda5 || n == 0xdda8 || n == 0xddb1 || n == 0xddb2 || n == 0xddbc || n == 0xddc2 || n == 0xddc3
                    || n == 0xddc4 || n == 0xddd1 || n == 0xddd2 || n == 0xddd3 || n == 0xdddc || n == 0xdddd || n == 0xddde || n == 0xdde1
                    || n == 0xdde3 || n == 0xdde8 || n == 0xddef || n == 0xddf3
                    || (0xddfa <= n && n <= 0xde4f) || (0xde80 <= n && n <= 0xded2) || (0xdee0 <= n && n <= 0xdee9)
                    || n == 0xdeeb || n == 0xdeec || n == 0xdef0 || n == 0xdef3 || n == 0xdef4 || n == 0xdef5 || n == 0xdef6 || n == 0xdef7
                    || n == 0xdef8) {
                    flag = true;
                }
            }
        } else if (0xd83e == c) {
            if (content.length() > 1) {
                char n = content.charAt(1);
                if ((0xdd10 <= n && n <= 0xdd5e && n != 0xdd3b && n != 0xdd3f && n != 0xdd4d && n != 0xdd4e && n != 0xdd4f)
                    || (0xdd80 <= n && n <= 0xdd97) || n == 0xddc0
                    || (0xdd5f <= n && n <= 0xdd6b) || (0xddd0 <= n && n <= 0xdde6)) {
                    flag = true;
                }
            }
        } else {
            if (content.length() > 1) {
                char n = content.charAt(1);
                if ((0x26fe == c || 0x270a == c || 0x270b == c || 0x270c == c || 0x270d == c)
                    && (n == 0x20e3 || n == 0xfe0f || n == 0xd83c)) {
                    flag = true;
                }
            } else {
                if ((0x00a9 == c || 0x00ae == c || 0x203c == c || 0x2049 == c || 0x2122 == c || 0x2139 == c || 0x2194 == c || 0x2195 == c
                    || 0x2196 == c || 0x2197 == c || 0x2198 == c || 0x2199 == c || 0x21a9 == c || 0x21aa == c || 0x231a == c || 0x231b == c
                    || 0x2328 == c || 0x23cf == c || 0x23e9 == c || 0x23ea == c || 0x23eb == c || 0x23ec == c || 0x23ed == c || 0x23ee == c
                    || 0x23ef == c || 0x23f0 == c || 0x23f1 == c || 0x23f2 == c || 0x23f3 == c || 0x23f8 == c || 0x23f9 == c || 0x23fa == c
                    || 0x24c2 == c || 0x25aa == c || 0x25ab == c || 0x25b6 == c
                    || 0x25c0 == c || 0x25fb == c || 0x25fc == c || 0x25fd == c || 0x25fe == c || 0x2600 == c || 0x2601 == c || 0x2602 == c
                    || 0x2603 == c || 0x2604 == c || 0x260e == c || 0x2611 == c || 0x2614 == c || 0x2615 == c || 0x2618 == c || 0x261d == c
                    || 0x2620 == c || 0x2622 == c || 0x2623 == c || 0x2626 == c || 0x262a == c || 0x262e == c || 0x262f == c || 0x2638 == c
                    || 0x2639 == c || 0x263a == c || 0x2648 == c || 0x2649 == c || 0x264a == c || 0x264b == c || 0x264c == c || 0x264d == c
                    || 0x264e == c || 0x264f == c || 0x2650 == c || 0x2651 == c || 0x2652 == c || 0x2653 == c || 0x2660 == c || 0x2663 == c
                    || 0x2665 == c || 0x2666 == c || 0x2668 == c || 0x267b == c || 0x267f == c || 0x2692 == c || 0x2693 == c || 0x2694 == c
                    || 0x2696 == c || 0x2697 == c || 0x2699 == c || 0x269b == c || 0x269c == c || 0x26a0 == c || 0x26a1 == c || 0x26aa == c
                    || 0x26ab == c || 0x26b0 == c || 0x26b1 == c || 0x26bd == c || 0x26be == c || 0x26c4 == c || 0x26c5 == c || 0x26c8 == c
                    || 0x26ce == c || 0x26cf == c || 0x26d1 == c || 0x26d3 == c || 0x26d4 == c || 0x26e9 == c || 0x26ea == c || 0x26f0 == c
                    || 0x26f1 == c || 0x26f2 == c || 0x26f3 == c || 0x26f4 == c || 0x26f5 == c || 0x26f7 == c || 0x26f8 == c || 0x26f9 == c
                    || 0x26fa == c || 0x26fd == c || 0x2702 == c || 0x2705 == c || 0x2708 == c || 0x2709 == c || 0x270a == c || 0x270b == c
                    || 0x270c == c || 0x270d == c || 0x270f == c || 0x2712 == c || 0x2714 == c || 0x2716 == c || 0x271d == c || 0x2721 == c
                    || 0x2728 == c || 0x2733 == c || 0x2734 == c || 0x2744 == c || 0x2747 == c || 0x274c == c || 0x274e == c || 0x2753 == c
                    || 0x2754 == c || 0x2755 == c || 0x2757 == c || 0x2763 == c || 0x2764 == c || 0x2795 == c || 0x2796 == c || 0x2797 == c
                    || 0x27a1 == c || 0x27b0 == c || 0x27bf == c || 0x2934 == c || 0x2935 == c || 0x2b05 == c || 0x2b06 == c || 0x2b07 == c
                    || 0x2b1b == c || 0x2b1c == c || 0x2b50 == c || 0x2b55 == c || 0x3030 == c || 0x303d == c || 0x3297 == c || 0x3299 == c)) {
                    flag = true;
                }
            }
        }
        return flag;
    }

}
