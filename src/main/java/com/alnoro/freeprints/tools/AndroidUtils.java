package com.alnoro.freeprints.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.library.stream.util.StreamUtils;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellProduct;
import com.planetart.fpes.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AndroidUtils {
    private static final String LOG_TAG = "w";
    private static final Pattern emojiPattern = Pattern.compile("[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]");
    private static String browserAcceptHeader = null;
    private static String browserUserAgent = null;
    private static final Pattern illegalCharPattern = Pattern.compile("[^\\u0000-\\u00FF]");

    private AndroidUtils() {
    }

    private static void sendCpuInfoEvent(String info) {
        try {
            if (!TextUtils.isEmpty(info)) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "CPU Info", info, "manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL, Long.valueOf(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int colorWithHexString(String hexColor) {
        if (hexColor.charAt(0) != '#') {
            hexColor = "#" + hexColor;
        }
        return Color.parseColor(hexColor);
    }

    public static String connectionType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return info.getTypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "NaN";
    }

    public static String convertBitmapToJpgFile(Bitmap bitmap, String filePath) {
        BufferedOutputStream out = null;
        try {
            try {
                File fileOut = new File(filePath);
                if (fileOut.exists()) {
                    fileOut.delete();
                    fileOut.createNewFile();
                }
                out = new BufferedOutputStream(new FileOutputStream(fileOut));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                return filePath;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            StreamUtils.closeSilently(out);
        }
    }

    public static Bitmap decodeBase64Bitmap(String encoded) {
        try {
            byte[] data = Base64.decode(encoded, 0);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError oom) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Drawable decodeResourceImage(Context context, int resourceId) {
        if (context == null) {
            Logger2.logError("Utils", "setImageResource--->context==null");
            context = PurpleRainApp.getLastInstance();
        }
        Resources r = context.getResources();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return r.getDrawable(resourceId, null);
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            InputStream is = r.openRawResource(resourceId);
            return new BitmapDrawable(r, BitmapFactory.decodeStream(is, null, opt));
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteAllCookies() {
        CookieManager cookieMgr = CookieManager.getInstance();
        cookieMgr.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieMgr.removeAllCookies(null);
            cookieMgr.flush();
        } else {
            cookieMgr.removeAllCookie();
        }
    }

    public static int dipToPixels(int dipValue) {
        DisplayMetrics metrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dipValue, metrics);
    }
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return android.text.Html.fromHtml(source);
        }
    }

    public static String getAppFullVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName + " (" + pi.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    public static String getBrowserInfoAcceptHeader() {
        if (browserAcceptHeader == null || browserAcceptHeader.isEmpty()) {
            browserAcceptHeader = AppPreferences.instance().getString("acceptHeader", null);
        }
        return browserAcceptHeader;
    }

    public static String getBrowserInfoUserAgent() {
        if (browserUserAgent == null || browserUserAgent.isEmpty()) {
            browserUserAgent = AppPreferences.instance().getString("userAgent", null);
        }
        return browserUserAgent;
    }

    public static int getDP(int dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, metrics);
    }

    public static String getDeviceSerialNumber(Context context) {
        try {
            String serialnum = Build.SERIAL;
            if (TextUtils.isEmpty(serialnum)) {
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return serialnum;
        } catch (Exception e) {
            return null;
        }
    }

    public static DisplayMetrics getDisplayMetrics(FragmentActivity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (activity == null) {
            return null;
        }
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static String getDomainName(String url) throws URISyntaxException {
        String domain = new URI(url).getHost();
        return domain;
    }

    public static String getExceptionLocationInfo(Exception e) {
        if (e == null) {
            Logger2.logError(LOG_TAG, "getExceptionLocationInfo: Exception = null");
            return null;
        }
        StackTraceElement[] elements = e.getStackTrace();
        if (elements == null || elements.length <= 0) {
            return null;
        }
        StackTraceElement element = elements[0];
        return "lineNumber = " + element.getLineNumber() + " method = " + element.getMethodName() + " class = " + element.getClassName();
    }

    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }
        String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/" + (RegionConfig.isUS() ? "" : context.getString(R.string.app_country) + "/");
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    public static String getOSInfo() {
        return "Android:" + Build.VERSION.SDK_INT + "," + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.DEVICE;
    }

    public static String getReadableOsInfo() {
        return "Android:" + Build.VERSION.RELEASE + "," + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.DEVICE;
    }
    @SuppressWarnings("ConstantConditions")
    public static ViewSize getRealScreenSize() {
        Display display = ((WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        float realWidth;
        float realHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            realWidth = (float) realMetrics.widthPixels;
            realHeight = (float) realMetrics.heightPixels;
        } else {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = ((Integer) mGetRawW.invoke(display)).intValue();
                realHeight = ((Integer) mGetRawH.invoke(display)).intValue();
            } catch (Exception e) {
                realWidth = (float) display.getWidth();
                realHeight = (float) display.getHeight();
                Logger2.logError("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        }
        return new ViewSize(realWidth, realHeight);
    }

    public static float getScaleForFitCenter(int srcW, int dstW, int srcH, int dstH) {
        float wSrcRatio = (1.0f * ((float) srcW)) / ((float) srcH);
        float wDstRatio = (1.0f * ((float) dstW)) / ((float) dstH);
        if (((float) srcH) * wDstRatio > ((float) srcW)) {
            return wSrcRatio;
        }
        if (((float) dstH) * wSrcRatio > ((float) dstW)) {
            return wDstRatio;
        }
        return wSrcRatio;
    }

    public static float getScreenDPI() {
        DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        return dm.density;
    }

    public static int getScreenWidth(FragmentActivity activity) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getStatusHeight(Context context) {
        int statusHeight = 0;
        Rect frame = new Rect();
        if (context instanceof Activity) {
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusHeight = frame.top;
        } else if (context instanceof ContextWrapper) {
            Context rawContext = ((ContextWrapper) context).getBaseContext();
            if (rawContext instanceof Activity) {
                ((Activity) rawContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                statusHeight = frame.top;
            }
        }
        if (statusHeight == 0) {
            // Fall back to the system status bar dimension via reflection
            try {
                Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimen = dimenClass.newInstance();
                statusHeight = context.getResources().getDimensionPixelSize(Integer.parseInt(dimenClass.getField("status_bar_height").get(dimen).toString()));
            } catch (Exception e) {
                e.printStackTrace();
                statusHeight = 0;
            }
        }
        return statusHeight;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 16384).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static String hexStringForColor(int color) {
        return String.format("#%06X", new Object[]{Integer.valueOf(16777215 & color)});
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    public static void hideStatusBar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Activity activity = (Activity) context;
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(5894);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(context, android.R.color.transparent));
                return;
            }
            return;
        }
        ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void initBannerTopMargin(UpsellProduct product, ImageView imageView) {
        if (product.useSmartTopmargin()) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
                lp.setMargins(lp.leftMargin, product.getBannerTopMargin(), lp.rightMargin, lp.bottomMargin);
                imageView.setLayoutParams(params);
            }
        }
    }

    public static boolean isAmazonDevice() {
        return Build.MANUFACTURER.equals("Amazon");
    }

    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    public static boolean isLowMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        Logger2.logInfo("memtest", "memory available:" + (memoryInfo.availMem >> 20) + "M");
        Logger2.logInfo("memtest", "memory low:" + memoryInfo.lowMemory);
        Logger2.logInfo("memtest", "memory low limit:" + (memoryInfo.threshold >> 20) + "M");
        return memoryInfo.lowMemory;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) PurpleRainApp.getLastInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    public static boolean isPNG(String uri) {
        try {
            if (TextUtils.isEmpty(uri)) {
                return false;
            }
            if (uri.startsWith("file://")) {
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uri.replace("file://", ""), option);
                return TextUtils.equals(option.outMimeType, "image/png");
            }
            String[] parts = uri.split("\\.");
            if (parts.length > 0) {
                return parts[parts.length - 1].equalsIgnoreCase("png");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isPoorDevice(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || memoryInfo.totalMem <= 0) {
            if (context.getResources().getDisplayMetrics().densityDpi < 320) {
                return true;
            }
        } else if (memoryInfo.totalMem >> 20 <= 1024) {
            return true;
        }
        return false;
    }

    public static boolean isScreenLandScape(FragmentActivity activity) {
        if (activity == null) {
            Logger2.logError("Utils", "isScreenLandScape: activity == null");
            return false;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels > metrics.heightPixels) {
            return true;
        }
        return false;
    }

    public static boolean optBoolean(JSONObject jo, String key, boolean defaultValue) {
        if (jo == null) {
            return defaultValue;
        }
        if (!jo.has(key)) {
            return defaultValue;
        }
        return "1".equals(jo.optString(key)) || "true".equalsIgnoreCase(jo.optString(key));
    }

    public static String removeEmoji(String source) {
        if (source == null) {
            return null;
        }
        return emojiPattern.matcher(source).replaceAll("");
    }

    public static String removeIllegalCharactor(String source) {
        if (source == null) {
            return null;
        }
        return illegalCharPattern.matcher(source).replaceAll("");
    }

    public static void sendCPUInfos() {
        try {
            String[] abis;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abis = Build.SUPPORTED_ABIS;
            } else {
                abis = new String[2];
                abis[0] = Build.CPU_ABI;
                abis[1] = Build.CPU_ABI2;
            }
            String report = new String();
            if (abis == null) {
                sendCpuInfoEvent("Unknown");
                return;
            }
            for (int i = 0; i < abis.length; i++) {
                if (TextUtils.isEmpty(abis[i])) {
                    report = "Unknown " + i;
                } else {
                    if (abis[i].equalsIgnoreCase("x86")) {
                        report = abis[i];
                    } else if (abis[i].equalsIgnoreCase("x86_64")) {
                        report = abis[i];
                    } else if (abis[i].equalsIgnoreCase("mips64")) {
                        report = abis[i];
                    } else if (abis[i].equalsIgnoreCase("mips")) {
                        report = abis[i];
                    } else if (!abis[i].contains("arm")) {
                        report = abis[i];
                    }
                }
                sendCpuInfoEvent(report);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setBrowserInfoAcceptHeader(String accHeader) {
        browserAcceptHeader = accHeader;
    }

    public static void setBrowserInfoUserAgent(String agent) {
        browserUserAgent = agent;
    }

    public static void setDividerColor(NumberPicker picker, Context context) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.clr_text_discount));
                try {
                    pf.set(picker, colorDrawable);
                    return;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    public static void setImageResource(Context context, ImageView imageView, int id) {
        if (context == null) {
            Logger2.logError("Utils", "setImageResource--->context==null");
            PurpleRainApp.getLastInstance();
        }
        if (imageView == null) {
            Logger2.logError("Utils", "setImageResource--->imageView==null");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setImageDrawable(decodeResourceImage(context, id));
        } else {
            imageView.setImageResource(id);
        }
    }

    public static void setWindowStatusBarColor(Activity activity, int colorResId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(Integer.MIN_VALUE);
                window.setStatusBarColor(ContextCompat.getColor(activity, colorResId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSoftKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.showSoftInput(view, 2);
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    public static int sp2px(float spValue) {
        float fontScale = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics().scaledDensity;
        return (int) ((spValue * fontScale) + 0.5f);
    }

}
