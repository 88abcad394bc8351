package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.Helpers.AnimationLoader;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.ElementStyle;

/**
 * Sizes, screen geometry, placeholders, cached files and image loading for the flow views. Sizes
 * from the step JSON are in dp and become pixels with the display density.
 */
public class DimensUtils {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^}\\s]+)\\s*\\}\\}");

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float dpToPx(float dp) {
        return dp * metrics().density;
    }

    public static float pxToDp(float px) {
        return px / metrics().density;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** The width of the context's display less `insetPx`. */
    public static int getScreenWidth(Context context, int insetPx) {
        return context.getResources().getDisplayMetrics().widthPixels - insetPx;
    }

    public static int getScreenHeight(Context context, int insetPx) {
        return context.getResources().getDisplayMetrics().heightPixels - insetPx;
    }

    /** The names inside {{...}} placeholders of a text, in order; none for null. */
    public static List<String> findPlaceholders(String text) {
        List<String> names = new ArrayList<>();
        if (text == null) return names;
        Matcher m = PLACEHOLDER.matcher(text);
        while (m.find()) names.add(m.group(1));
        return names;
    }

    /** Each {{name}} with a value in `variables` is replaced by it; others stay as written. */
    public static String replacePlaceholders(String text, Map<String, String> variables) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = variables == null ? null : variables.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The file that FlowLoader downloaded for `url` (or `url` itself when it names a file); null when there is none. */
    public static String getLocalPath(Context context, String url) {
        if (url == null || url.isEmpty()) return null;
        File direct = new File(url);
        if (direct.isAbsolute() && direct.exists()) return direct.getPath();
        File cached = cacheFile(context, url);
        return cached.exists() ? cached.getPath() : null;
    }

    /** Where FlowLoader keeps the download of `url`. */
    public static File cacheFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), "plotline");
        dir.mkdirs();
        String name = Integer.toHexString(url.hashCode());
        int dot = url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/') && url.length() - dot <= 5) name += url.substring(dot);
        return new File(dir, name);
    }

    public static void loadImageInto(String url, Context context, ImageView imageView) {
        if (url == null || url.isEmpty()) return;
        try {
            Glide.with(context.getApplicationContext()).load(url).into(imageView);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** FILL crops to the bounds, FIT fits inside them, anything else stretches. */
    public static ImageView.ScaleType scaleTypeOf(ElementStyle style) {
        if (style == null || style.backgroundScale == null) return ImageView.ScaleType.FIT_XY;
        switch (style.backgroundScale) {
            case "FILL":
                return ImageView.ScaleType.CENTER_CROP;
            case "FIT":
                return ImageView.ScaleType.FIT_CENTER;
            default:
                return ImageView.ScaleType.FIT_XY;
        }
    }

    /**
     * Puts the background media under the content of `frame`: an image, or a looping Lottie
     * animation for type LOTTIE. It fills the frame, or takes width/height (dp) when they are
     * positive.
     */
    public static void loadBackgroundImage(Context context, ViewGroup frame, String url, ImageView.ScaleType scaleType, String type, float width, float height) {
        if (url == null || url.isEmpty()) return;
        ImageView view;
        if ("LOTTIE".equals(type)) {
            LottieAnimationView lottie = new LottieAnimationView(context);
            lottie.setRepeatCount(LottieDrawable.INFINITE);
            AnimationLoader.loadInto(context, lottie, url);
            lottie.playAnimation();
            view = lottie;
        } else {
            view = new ImageView(context);
            loadImageInto(url, context, view);
        }
        view.setScaleType(scaleType);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                width > 0 ? (int) dpToPx(width) : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? (int) dpToPx(height) : ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        frame.addView(view, 0);
    }

    /**
     * An icon of `size` px from an image url at `gravity` in a FrameLayout, with margins in px
     * ordered top, right, bottom, left; null when there is no url.
     */
    public static ImageView createIconView(Context context, String url, int size, int gravity, int top, int right, int bottom, int left) {
        if (url == null || url.isEmpty()) return null;
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = gravity == 0 ? Gravity.CENTER : gravity;
        icon.setLayoutParams(lp);
        updateIconLayout(icon, size, top, right, bottom, left);
        loadImageInto(url, context, icon);
        return icon;
    }

    /** Resizes an icon of createIconView and sets its margins (px, top, right, bottom, left). */
    public static void updateIconLayout(ImageView icon, int size, int top, int right, int bottom, int left) {
        if (icon == null) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
        lp.width = size;
        lp.height = size;
        lp.setMargins(left, top, right, bottom);
        icon.setLayoutParams(lp);
    }

    /** The view's bounds in its window. */
    public static RectF getBounds(View view) {
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        return new RectF(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight());
    }

    /** The view's bounds on the screen. */
    public static RectF getScreenRect(View view) {
        if (view == null) return new RectF();
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        return new RectF(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight());
    }

    /**
     * Whether a rect lies on the activity's screen, less the margins (dp) of `marginFilter`:
     * a JSON array of top, right, bottom, left (null: no margins). An empty rect is not visible.
     */
    public static boolean isWithinScreen(Activity activity, RectF rect, JSONArray marginFilter) {
        if (activity == null || rect == null || rect.width() <= 0 || rect.height() <= 0) return false;
        Rect screen = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(screen);
        if (screen.isEmpty()) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            screen.set(0, 0, dm.widthPixels, dm.heightPixels);
        }
        RectF visible = new RectF(screen);
        if (marginFilter != null && marginFilter.length() >= 4) {
            visible.top += dpToPx((float) marginFilter.optDouble(0, 0));
            visible.right -= dpToPx((float) marginFilter.optDouble(1, 0));
            visible.bottom -= dpToPx((float) marginFilter.optDouble(2, 0));
            visible.left += dpToPx((float) marginFilter.optDouble(3, 0));
        }
        return visible.contains(rect);
    }
}
