/*
 * Holds static helpers for the feedback screens: cached image file paths, locale fallback keys,
 * page inflation and animated swapping, image downscaling, hashing, a size-limited map and theme
 * lookups. getLocales builds an ordered list of keys, and findFirstMatch uses it to pick text from
 * the locale maps built by FeedbackApi. inflateView and removeFromGroup share one rule: a page may
 * sit inside a NestedScrollView, and removing it means removing that wrapper.
 */
package com.ixtafen.feedback.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.widget.NestedScrollView;

import page.FeedbackPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public abstract class FeedbackHelper {

    public static File getFeedbackDir(Context context) {
        return new File(context.getCacheDir(), "feedback");
    }

    public static File getImagesDir(Context context) {
        return new File(getFeedbackDir(context), "images");
    }

    /**
     * If a plain file occupies the directory path, it is deleted before mkdirs. Both results are
     * ignored, so the returned directory may still not exist.
     */
    private static File ensureImageDir(Context context) {
        File dir = getImagesDir(context);
        if (dir.isDirectory()) {
            return dir;
        }
        if (dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.delete();
        }
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /**
     * Only when allowDeleteAll is true does this touch the disk, by creating the directory.
     * Otherwise it just resolves the path, as loadCachedImage does for reads.
     */
    public static File getImageFile(Context context, String fileName, boolean allowDeleteAll) {
        Objects.requireNonNull(fileName);
        if(allowDeleteAll) {
            File dir = FeedbackHelper.ensureImageDir(context);
            return new File(dir, fileName);
        }
        return new File(getImagesDir(context), fileName);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenHeight(Window window) {
        Point point = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(point);
        return point.y;
    }

    /**
     * Builds fallback keys in order. Locales [zh_CN, fr_FR] give "zh-CN", "zhCN", "zh", "fr-FR",
     * "fr", "en". The first English locale appends "en" and stops, so [fr_FR, en_US, de_DE] gives
     * "fr-FR", "fr", "en". A locale with no country gives "de-" and then "de". Before API 24 only
     * the primary locale is read.
     */
    static List getLocales(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        List<Locale> localeList = new ArrayList<>();
        List<String> result = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 24) {
            localeList.add(configuration.locale);
        } else {
            LocaleList list = configuration.getLocales();
            for (int i = 0; i < list.size(); i++) {
                localeList.add(list.get(i));
            }
        }

        for (Locale locale : localeList) {
            String language = locale.getLanguage();
            String country = locale.getCountry();
            if ("en".equals(language)) {
                result.add("en");
                return result;
            }
            String type = language + "-" + country;
            result.add(type);
            if ("zh".equals(language) && "CN".equals(country)) {
                result.add("zhCN");
            }
            result.add(language);
        }
        result.add("en");
        return result;
    }

    /**
     * Returns the value for the first candidate present with a non-null value, or null if none
     * matches. A non-String value throws ClassCastException.
     */
    static String findFirstMatch(List candidates, Map data) {
        for (Object candidate : candidates) {
            String value = (String) data.get(candidate);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    static FeedbackPage inflateView(LayoutInflater inflater, ViewGroup container, int resId, boolean scrollView) {
        View view = inflater.inflate(resId, container, false);
        // Scrollable pages are wrapped in a NestedScrollView only in landscape. The returned page
        // is still the inner view, whose parent is then the scroll view rather than container;
        // removeFromGroup then removes the scroll view.
        if (view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && scrollView) {
            NestedScrollView nestedScrollView = new NestedScrollView(inflater.getContext());
            nestedScrollView.addView(view);
            container.addView(nestedScrollView);
            // The layout's root view must implement FeedbackPage, or this cast throws.
            return (FeedbackPage) view;
        }
        container.addView(view);
        return (FeedbackPage) view;
    }

    /**
     * With no old page nothing is animated. Otherwise both animations last 200 ms, and the old
     * page is removed only when its exit animation calls back.
     */
    static void swapViews(FeedbackPage oldPage, FeedbackPage newPage, ViewGroup container) {
        if(oldPage == null) {
            return;
        }
        final int duration = 200;
        ViewAnimator.animateOut(oldPage.asView(), (short) 3, duration, () -> removeFromGroup(container, oldPage));
        ViewAnimator.animateIn(newPage.asView(), (short) 1, duration);
    }

    /**
     * The stream is opened twice because the first pass, which reads only the bounds, consumes it.
     */
    public static Bitmap saveScaledImage(Context context, Uri uri, File targetFile) throws IOException {
        ContentResolver resolver = context.getContentResolver();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream openInputStream = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(openInputStream, null, options);
            // For a 4000×3000 image, (4000+1200)/2000 = 2. Images whose longest side is under 800
            // px get 0, which the decoder treats as 1.
            options.inSampleSize = (Math.max(options.outHeight, options.outWidth) + 1200) / 2000;
            options.inJustDecodeBounds = false;
        }

        Bitmap bitmap;
        try (InputStream openInputStream = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(openInputStream, null, options);
            // If decoding fails, no file is written and null is returned.
            if (null == bitmap) {
                return null;
            }

            try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
                // The file gets the sampled full-size bitmap, not the thumbnail. For PNG the
                // quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            }
            // The caller gets a thumbnail at most 64dp wide, with the aspect ratio kept. At
            // density 2 that is 128 px, so a 1000×750 bitmap becomes 128×96. Narrower images keep
            // their width. The full bitmap is recycled unless it is itself the thumbnail.
            int contentInsert = FeedbackHelper.dpToPx(context, 64);
            int preWidth = Math.min(contentInsert, bitmap.getWidth());
            float scaleRatio = (float) bitmap.getWidth() / preWidth;
            int preHeight = (int) (((float) bitmap.getHeight()) / scaleRatio);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, preWidth, preHeight, true);
            if (resizedBitmap != bitmap) {
                bitmap.recycle();
            }
            return resizedBitmap;
        }
    }

    /**
     * Returns null when the file is missing. The sample size is the width divided by 64dp in
     * pixels: 2000 px at density 2 gives 2000/128 = 15, and anything under 128 px gives 0, decoded
     * as 1.
     */
    public static Bitmap loadCachedImage(Context context, String fileName) throws IOException {
        File file = getImageFile(context, fileName, false);
        if(!file.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream openInputStream = new FileInputStream(file)) {
            BitmapFactory.decodeStream(openInputStream, null, options);
            options.inSampleSize = options.outWidth / FeedbackHelper.dpToPx(context, 64);
            options.inJustDecodeBounds = false;
        }

        try (InputStream openInputStream = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(openInputStream, null, options);
        }
    }

    /**
     * Rounds to the nearest pixel: 64dp at density 1.5 is 96.0 + 0.5, which becomes 96.
     */
    public static int dpToPx(Context context, float dp) {
        float densityDpi = context.getResources().getDisplayMetrics().density;
        return (int) (dp * densityDpi + 0.5f);
    }

    /**
     * An unknown algorithm name is rethrown as an unchecked RuntimeException.
     */
    public static byte[] digest(String algorithm, byte[] content) {
        Objects.requireNonNull(algorithm);
        Objects.requireNonNull(content);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return digest.digest(content);
    }

    public static String md5Hex(byte[] content) {
        return toHex(digest("MD5", content));
    }

    /**
     * With the default constructor the map keeps insertion order, so once size exceeds limit the
     * first-inserted entry is dropped. With limit 2, putting a, b and c removes a.
     */
    public static Map createLruMap(int limit) {
        return new LinkedHashMap() {
            @Override
            protected boolean removeEldestEntry(final Map.Entry entry) {
                return size() > limit;
            }
        };
    }

    /**
     * References are resolved. Returns null when the theme does not define the attribute.
     */
    public static TypedValue resolveThemeAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        if(context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    /**
     * Returns the raw data word of the resolved value, or defReturn when the attribute is
     * unresolved.
     */
    public static int getThemeInt(Context context, int attr, int defReturn) {
        TypedValue typedValue = resolveThemeAttr(context, attr);
        return typedValue == null ? defReturn : typedValue.data;
    }

    /**
     * Removes the NestedScrollView wrapper added by inflateView when there is one, since the page
     * itself is not a direct child of container.
     */
    private static void removeFromGroup(ViewGroup container, FeedbackPage oldPage) {
        View view = oldPage.asView();
        container.removeView(view.getParent() instanceof NestedScrollView ? (View) view.getParent() : view);
    }

    /**
     * Each byte is masked to 0–255 and padded to two lowercase digits, so 0x0a gives "0a" and 16
     * bytes give 32 characters.
     */
    private static String toHex(byte[] b) {
        if (b.length == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte value : b) {
            int intValue = value & 0xff;
            String hexString = Integer.toHexString(intValue);
            if (hexString.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hexString);
        }
        return stringBuilder.toString();
    }

}
