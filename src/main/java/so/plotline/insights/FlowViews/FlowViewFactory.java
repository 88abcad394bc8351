/*
 * Turns a tree of CarouselData elements into Android views for a flow step, and walks the same
 * tree to list the placeholders, font specs, image and Lottie URLs, videos and preloadable web
 * views it uses. buildElement does the main work. It switches on each element's type string and
 * builds the view. It then applies size, margins, padding, gravity and click handling, and
 * recurses into children for containers, carousels, grids and video overlays. A null result means
 * an element cannot be shown, and containers, carousels, grids and videos return null too when a
 * child they build is null. Clicks reach a FlowActionListener through the notify methods, which
 * differ in how they fill missing track and finish flags and whether they skip NONE actions.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.Stories.VideoWatchListener;
import so.plotline.insights.FlowViews.WebView.FlowWebView;
import so.plotline.insights.Helpers.ActionHelper;
import so.plotline.insights.Helpers.AnimationLoader;
import so.plotline.insights.Helpers.AssetFontProvider;
import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.ElementStyle;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.GridSpec;
import so.plotline.insights.Models.LottieSettings;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Models.StyleSpec;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineGlobals.FlowActionListener;

/**
 * Holds no state: every member is static and each call builds fresh views from the element passed
 * in. The exceptions are web views reused from el.preloadedWebView and Lottie compositions taken
 * from AnimationLoader's cache.
 */
public class FlowViewFactory {

    /**
     * Wraps the caller's context in the plotline_modal theme before building, so every view made
     * for the step, including the MaterialCardView and MaterialTextView instances, resolves theme
     * attributes from that style. The step's own element is passed as the root, which is the
     * object the CONTAINER case compares by reference when deciding to add the close button.
     */
    public static View createStepView(Context context, FlowStep step, FlowActionListener listener) {
        CarouselData el = step.element;
        Context surfaceContext = new ContextThemeWrapper(context, R.style.plotline_modal);
        return createElement(surfaceContext, el, step, listener, false);
    }

    /**
     * Builds a view only for a question that has an element and no content; otherwise it returns
     * null. The null listener leaves the preview's buttons, images, animations and containers
     * without an effect on click, because every click path here checks the listener for null
     * before calling it.
     */
    public static View createPreview(Context context, QuestionModel question) {
        CarouselData el = question.element;
        if (el != null && question.content == null) {
            return createElement(context, el, new FlowStep(), null, false);
        }
        return null;
    }

    /**
     * Any value other than exactly "HORIZONTAL", including lowercase, gives VERTICAL. A null
     * direction throws NullPointerException because equals is called on it.
     */
    public static int orientationOf(String direction) {
        return direction.equals("HORIZONTAL")
                ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL;
    }

    /**
     * Values above zero are dp and become pixels, and -1 means MATCH_PARENT. Zero and other
     * negatives leave whatever size the params already had, which is WRAP_CONTENT from the
     * constructors in buildElement. For example, width 0 and height 120 keep the width wrapping
     * and set only the height. The view must already hold layout params, since getLayoutParams()
     * is dereferenced; every caller here sets them first.
     */
    public static void applySize(View v, float width, float height) {
        if (width > 0) {
            v.getLayoutParams().width = (int) DimensUtils.dpToPx(width);
        }
        if (height > 0) {
            v.getLayoutParams().height = (int) DimensUtils.dpToPx(height);
        }
        if (width == -1) {
            v.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (height == -1) {
            v.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Margin and padding arrays are read as top, right, bottom, left (indices 0 to 3) and passed
     * in Android's left, top, right, bottom order. Margins go into lp, which callers have already
     * set on the view, so editing it takes effect without another setLayoutParams call. Padding
     * goes straight onto the view.
     */
    public static void applyMargins(View v, LinearLayout.LayoutParams lp, CarouselData el) {
        lp.setMargins(
                (int) DimensUtils.dpToPx(el.margins[3]),
                (int) DimensUtils.dpToPx(el.margins[0]),
                (int) DimensUtils.dpToPx(el.margins[1]),
                (int) DimensUtils.dpToPx(el.margins[2])
        );
        v.setPadding(
                (int) DimensUtils.dpToPx(el.padding[3]),
                (int) DimensUtils.dpToPx(el.padding[0]),
                (int) DimensUtils.dpToPx(el.padding[1]),
                (int) DimensUtils.dpToPx(el.padding[2])
        );
    }

    // Sets margins only when the params are LinearLayout params
    public static void applyGroupMargins(View v, ViewGroup.LayoutParams lp, CarouselData groupEl) {
        // Containers built with absLayout carry FrameLayout params, which are not LinearLayout
        // params, so they get no margins here. Padding is not touched, because the CONTAINER case
        // pads its inner layout itself.
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).setMargins(
                    (int) DimensUtils.dpToPx(groupEl.margins[3]),
                    (int) DimensUtils.dpToPx(groupEl.margins[0]),
                    (int) DimensUtils.dpToPx(groupEl.margins[1]),
                    (int) DimensUtils.dpToPx(groupEl.margins[2])
            );
        }
    }

    /**
     * Builds an HTML string by wrapping the text in b, i, u and s tags for BOLD, ITALIC, UNDERLINE
     * and STRIKETHROUGH entries in styles, then parses it with Html.fromHtml. Other style names
     * are ignored, and an empty list yields the plain parsed text. Because the text itself goes
     * through the HTML parser, any markup or entities inside it are interpreted as well.
     */
    public static CharSequence buildStyledText(List<String> styles, String text) {
        StringBuilder opening = new StringBuilder();
        StringBuilder closing = new StringBuilder();
        for (int i = 0; i < styles.size(); i++) {
            if (styles.contains("BOLD")) {
                opening.append("<b>");
                closing.append("</b>");
            }
            if (styles.contains("ITALIC")) {
                opening.append("<i>");
                closing.append("</i>");
            }
            if (styles.contains("UNDERLINE")) {
                opening.append("<u>");
                closing.append("</u>");
            }
            if (styles.contains("STRIKETHROUGH")) {
                opening.append("<s>");
                closing.append("</s>");
            }
        }
        return Html.fromHtml(opening + text + closing);
    }

    public static void applyStyledText(List<String> styles, TextView t, String text) {
        t.setText(buildStyledText(styles, text));
    }

    /**
     * A null typeface, such as from a failed load, changes nothing, so a view that styleTextView
     * hid stays INVISIBLE.
     */
    public static void applyTypeface(TextView t, Typeface typeface) {
        if (typeface != null) {
            t.setTypeface(typeface);
            t.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is passed to replacePlaceholders with the step's variables only when it contains
     * placeholders; otherwise the original string comes back unchanged. buildElement drops a TEXT
     * or BUTTON element when the result is null.
     */
    public static String resolveText(String rawText, FlowStep step) {
        List<String> placeholders = DimensUtils.findPlaceholders(rawText);
        if (placeholders.size() > 0) {
            return DimensUtils.replacePlaceholders(rawText, step.variables);
        }
        return rawText;
    }

    /**
     * Applies an ElementStyle to a TextView; it is used for TEXT elements and for buttons without
     * a custom background.
     */
    public static void styleTextView(Context context, CarouselData el, ElementStyle style, TextView t, String text, Boolean invisibleBeforeFont) {
        // The rounded, stroked background is drawn only when all four values are present:
        // background colour, stroke width, corner radius and stroke colour, with both colours
        // valid hex. Otherwise the view keeps its default background. Checking the colours first
        // keeps Color.parseColor, which throws on bad input, from seeing invalid strings.
        if (StyleConfig.isHexColor(style.backgroundColor) && style.strokeWidth != null &&
                style.cornerRadius != null && StyleConfig.isHexColor(style.strokeColor)) {
            t.setBackground(StyleConfig.createStyledDrawable(context,
                    R.drawable.plotline_corner_radius,
                    style.cornerRadius,
                    Color.parseColor(style.backgroundColor),
                    style.strokeWidth,
                    Color.parseColor(style.strokeColor)));
        }
        // A maxLines of 0 or below means no limit; above it, extra text is cut with an ellipsis at
        // the end.
        if (style.maxLines > 0) {
            t.setMaxLines(style.maxLines);
            t.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (style.textSize != null) {
            // The size is in scale-independent pixels, so it follows the user's font-size setting.
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);
        }
        if (StyleConfig.isHexColor(style.textColor)) {
            t.setTextColor(Color.parseColor(style.textColor));
        }
        if (style.letterSpacing != null) {
            t.setLetterSpacing(style.letterSpacing);
        }
        t.setAllCaps(false);    // otherwise by default shows caps
        // el.alignment must be non-null, because toGravity switches on it.
        t.setGravity(FlowViewFactory.toGravity(el.alignment));
        applyStyledText(style.textStyles, t, text);

        // Load custom font and show accordingly
        StyleSpec spec = new StyleSpec(style);
        // With invisibleBeforeFont, the view is hidden until the custom typeface arrives, so it
        // never shows its text in the default font first; applyTypeface makes it visible again.
        // The typeface comes through a callback from ActionHelper, so it can be applied after this
        // method returns. Both callers in this file pass false, so their text stays visible during
        // the load.
        if (spec.hasFont()) {
            if (invisibleBeforeFont) {
                t.setVisibility(View.INVISIBLE);
            }
            ActionHelper.loadTypeface(context, spec, typeface -> applyTypeface(t, typeface));
        }
    }

    /**
     * Maps an alignment keyword to a Gravity constant, and unknown values give NO_GRAVITY. A null
     * alignment throws NullPointerException, since a switch on a String calls hashCode on it.
     */
    public static int toGravity(String alignment) {
        switch (alignment) {
            case "START":
                return Gravity.START;
            case "END":
                return Gravity.END;
            case "CENTER":
                return Gravity.CENTER;
            case "TOP":
                return Gravity.TOP;
            case "BOTTOM":
                return Gravity.BOTTOM;
            default:
                return Gravity.NO_GRAVITY;
        }
    }

    /**
     * Clamps a width to DimensUtils.getScreenWidth(context, 0). Both -1 and 0 are below it and pass
     * through.
     */
    public static Float capToMaxWidth(Context context, Float elWd) {
        // elWd is unboxed for the comparison, so a null width throws NullPointerException.
        float maxWd = DimensUtils.getScreenWidth(context, 0);
        return elWd > maxWd ? maxWd : elWd;
    }

    /**
     * Same clamp as capToMaxWidth, against getScreenHeight. The values -1 and 0 also pass through
     * unchanged, keeping their MATCH_PARENT and leave-as-is meanings in applySize.
     */
    public static Float capToMaxHeight(Context context, Float elHt) {
        float maxHt = DimensUtils.getScreenHeight(context, 0);
        return elHt > maxHt ? maxHt : elHt;
    }

    /**
     * Creates the View for a data element, with tracking enabled by default.
     */
    public static View createElement(Context context, CarouselData el, FlowStep step, FlowActionListener listener, boolean absLayout) {
        // trackDefault is handed down unchanged to nested elements and to CarouselView. It only
        // matters for actions whose own track flag is null.
        final boolean trackDefault = true;
        return buildElement(context, el, step, listener, absLayout, trackDefault);
    }

    /**
     * Returns null when the type is unknown or the element cannot be shown, and parents built here
     * pass that null upward. absLayout is true only for a video overlay built in the VIDEO case or
     * as passed in by a caller. Only CONTAINER (to choose FrameLayout params) and CAROUSEL (handed
     * to CarouselView) read it, and nested calls in this method reset it to false.
     */
    public static View buildElement(Context context, CarouselData el, FlowStep step, FlowActionListener listener, boolean absLayout, boolean trackDefault) {
        ElementStyle style = el.style;
        LinearLayout.LayoutParams lp;
        ViewGroup.LayoutParams parentParams;
        switch (el.type) {
            case "GRID":
            case "HORIZONTALSCROLL": {
                // One grid builder serves both types; the flag switches child sizing and the edge
                // margins inside createGridLayout.
                LinearLayout gridView = createGridLayout(context, step, el, listener, style, el.type.equals("HORIZONTALSCROLL"));
                // A grid that cannot be built drops the whole element, whether it would have
                // become a scroll view or a card.
                if(gridView == null) return null;

                if (el.type.equals("HORIZONTALSCROLL")) {
                    // A horizontal scroll gets only top and bottom margins from the element. Its
                    // left and right margins are applied inside the grid, to the first and last
                    // columns. The scrollbar is hidden.
                    HorizontalScrollView scrollView = new HorizontalScrollView(context);
                    scrollView.setHorizontalScrollBarEnabled(false);
                    LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    scrollLp.setMargins(0, (int) DimensUtils.dpToPx(el.margins[0]), 0, (int) DimensUtils.dpToPx(el.margins[2]));
                    // Width already fills the parent, so only a height of -1 changes anything
                    // here. Positive sizes are applied to the grid wrapper itself by
                    // createGridLayout.
                    if (el.width == -1) {
                        scrollLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    if (el.height  == -1) {
                        scrollLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    scrollView.setLayoutParams(scrollLp);
                    scrollView.addView(gridView);
                    return scrollView;
                } else {
                    // A plain grid sits in a transparent card with zero elevation, so the card
                    // adds no visible frame. applyGroupMargins sets all four margins because
                    // frameLp is LinearLayout params.
                    MaterialCardView frame = new MaterialCardView(context, null, 0);
                    LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    frame.setLayoutParams(frameLp);
                    frame.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    if (el.width == -1) {
                        frameLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    if (el.height  == -1) {
                        frameLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    applyGroupMargins(frame, frameLp, el);
                    frame.addView(gridView);
                    frame.setCardElevation(0);
                    return frame;
                }
            }

            case "CAROUSEL": {
                // Every child is built first. An empty child list, or any child that fails to
                // build, drops the whole carousel rather than showing a partial one.
                ArrayList<View> children = new ArrayList<>();
                View child;
                int cnt = el.children.size();
                if (cnt < 1) return null;
                for (int i = 0; i < cnt; i++) {
                    CarouselData childEl = el.children.get(i);
                    // If an invalid creative, don't show the carousel
                    child = buildElement(context, childEl, step, listener, false, trackDefault);
                    if (child == null) {
                        return null;
                    }
                    children.add(child);
                }

                // The carousel gets no margins. Each side's margin and padding are added and
                // applied as padding instead, so a left margin of 8 and left padding of 4 become
                // 12 dp of left padding, placing that space inside the carousel's bounds.
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, el.weight);
                CarouselView carouselView = new CarouselView(context, el, children, step, listener, absLayout, trackDefault);
                carouselView.setLayoutParams(lp);
                carouselView.setPadding(
                        (int) DimensUtils.dpToPx(el.margins[3] + el.padding[3]),
                        (int) DimensUtils.dpToPx(el.margins[0] + el.padding[0]),
                        (int) DimensUtils.dpToPx(el.margins[1] + el.padding[1]),
                        (int) DimensUtils.dpToPx(el.margins[2] + el.padding[2])
                );
                applySize(carouselView, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));
                return carouselView;
            }

            case "VIDEO": {
                // A hidden video yields null. When the video is nested in a container, carousel or
                // grid, that null hides the parent too.
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, el.weight);
                lp.gravity = toGravity(el.alignment);
                FlowVideoView videoView;
                VideoWatchListener watchListener;
                if (el.videoSettings.hidden) {
                    return null;
                } else {
                    View overlay = null;
                    // Only the first child is used, as an overlay laid over the video; any further
                    // children are ignored. It is built with absLayout true so that a CONTAINER
                    // overlay gets FrameLayout params. An overlay that fails to build drops the
                    // video.
                    if (el.children.size() > 0){
                        CarouselData textData = el.children.get(0);
                        overlay = FlowViewFactory.buildElement(context, textData, step, listener, true, trackDefault);
                        if(overlay == null) {
                            return null;
                        }
                        // The cast needs FrameLayout params, which this file creates only for a
                        // CONTAINER built with absLayout true. The overlay's gravity comes from
                        // its own alignment.
                        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
                        flp.gravity = FlowViewFactory.toGravity(el.children.get(0).alignment);
                    }
                    // Reports each video event as a videoWatched track call. cid and uid are read
                    // from the flow store when the event fires, not when the view is built.
                    // Nothing is sent while cid or the step id is null or empty, but uid may be
                    // null.
                    watchListener = new VideoWatchListener() {
                        @Override
                        public void onVideoEvent(String eventName) {
                            String cid = Plotline.getInstance().getFlowStore().cid;
                            String uid = Plotline.getInstance().getFlowStore().uid;
                            if (cid == null || cid.isEmpty()) return;
                            if (step.id == null || step.id.isEmpty()) return;
                            ApiClient.trackEvent(cid, step.id, uid, "videoWatched", eventName, false, null, null, null);
                        }
                    };

                    videoView = new FlowVideoView(context, el, overlay, step, watchListener, listener);
                }
                // Params are set before applyMargins and applySize, because both write into the
                // params the view already holds.
                videoView.setLayoutParams(lp);
                applyMargins(videoView, lp, el);
                applySize(videoView, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));
                return videoView;
            }

            case "WEBVIEW": {
                FlowWebView webView;
                // Reuses the FlowWebView stored in el.preloadedWebView when present; otherwise a
                // new one is created for this element.
                webView = el.preloadedWebView;
                if (webView == null) {
                    DebugHelper.log("Webview not preloaded, creating new one");
                    webView = new FlowWebView(context, el);
                }
                // The listener is set on reused views too, so a preloaded web view reports actions
                // to the listener of the step now being built. The transparent background lets
                // whatever is behind it show through.
                webView.setActionListener(listener);
                webView.setBackgroundColor(Color.TRANSPARENT);

                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, el.weight);
                webView.setLayoutParams(lp);

                applySize(webView, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));
                applyMargins(webView, lp, el);
                lp.gravity = toGravity(el.alignment);
                return webView;
            }

            case "BUTTON":
                // A button is a MaterialTextView with a click listener. It is styled either by
                // BackgroundUtils when style.customBackground is set, or by styleTextView.
                MaterialTextView button = new MaterialTextView(context, null);
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, el.weight);
                button.setLayoutParams(lp);
                applySize(button, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));

                String resolvedButtonText = resolveText(el.content, step);
                // Null text drops the button before any styling is applied.
                if (resolvedButtonText == null) return null;

                // With customBackground, BackgroundUtils receives the resolved text in place of
                // styleTextView, which is then skipped.
                if (style.customBackground) {
                    BackgroundUtils.applyCustomBackground(context, el, style, button, resolvedButtonText);
                } else {
                    styleTextView(context, el, style, button, resolvedButtonText, false);
                }

                applyMargins(button, lp, el);
                lp.gravity = toGravity(el.alignment);

                // With an action, the click reports that action and fills a missing track flag
                // from trackDefault. Without one, the click still reports the step id with no
                // action, tracking set to trackDefault and finish false.
                if (el.action != null) {
                    button.setOnClickListener(v -> notifyActionWithFlag(listener, step, el, trackDefault, v));
                } else {
                    button.setOnClickListener(view -> {
                        if (listener != null) {
                            listener.onAction(step.id, null, null, null, null, trackDefault, false);
                        }
                    });
                }
                return button;

            case "TEXT":
                // Text has no click handler. Like a button, it is dropped when its resolved
                // content is null.
                MaterialTextView text = new MaterialTextView(context, null);
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, el.weight);
                text.setLayoutParams(lp);
                applySize(text, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));

                String resolvedTextContent = resolveText(el.content, step);
                if (resolvedTextContent == null) return null;
                styleTextView(context, el, style, text, resolvedTextContent, false);
                applyMargins(text, lp, el);
                return text;

            case "IMAGE": {
                ImageView img = new ImageView(context);
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, el.weight);
                img.setLayoutParams(lp);
                lp.gravity = toGravity(el.alignment);
                applyMargins(img, lp, el);
                applySize(img, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));

                // FIT_XY stretches the bitmap to fill the view exactly, ignoring its aspect ratio,
                // when both sizes are fixed.
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                if (el.width == 0 || el.height == 0) {
                    // Maintain the aspect ratio if either dim is 0
                    img.setAdjustViewBounds(true);
                }

                if (StyleConfig.isHexColor(style.backgroundColor)) {
                    img.setBackgroundColor(Color.parseColor(style.backgroundColor));
                }

                // el.content holds the image URL, which is the same value collectImageUrls reports
                // for this element.
                DimensUtils.loadImageInto(el.content, context, img);
                // Clicking the image runs its action unless the action type is NONE
                img.setOnClickListener(v -> notifyActionTrackedDefault(listener, el, step, trackDefault, v));
                return img;
            }

            case "SHAPEABLEIMAGE": {
                // Works like IMAGE, but clips to a rounded shape when cornerRadius is set, and it
                // gets no click handler.
                ShapeableImageView imgS = new ShapeableImageView(context, null, 0);
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, el.weight);
                lp.gravity = toGravity(el.alignment);
                imgS.setLayoutParams(lp);

                applyMargins(imgS, lp, el);
                applySize(imgS, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));

                // withCornerSize applies the same radius, converted from dp, to all four corners.
                if (style.cornerRadius != null) {
                    imgS.setShapeAppearanceModel(
                            imgS.getShapeAppearanceModel()
                                    .withCornerSize(DimensUtils.dpToPx(style.cornerRadius)));
                }

                if (StyleConfig.isHexColor(style.backgroundColor)) {
                    imgS.setBackgroundColor(Color.parseColor(style.backgroundColor));
                }

                imgS.setScaleType(ImageView.ScaleType.FIT_XY);
                if (el.width == 0 || el.height == 0) {
                    // Maintain the aspect ratio if either dim is 0
                    imgS.setAdjustViewBounds(true);
                }

                DimensUtils.loadImageInto(el.content, context, imgS);
                return imgS;
            }

            case "REWARD": {
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, el.weight);
                lp.gravity = toGravity(el.alignment);

                // FlowVariantView decides whether the element has a variant view to show. When it
                // returns one, that view gets the usual params, margins, gravity and size.
                View rewardView = FlowVariantView.createIfVariants(context, el, step, listener);
                if (rewardView != null) {
                    rewardView.setLayoutParams(lp);
                    applyMargins(rewardView, lp, el);
                    applySize(rewardView, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));
                    return rewardView;
                }
                // Without a variant view this falls through to the LOTTIE case
            }

            case "LOTTIE":
                // A null or empty animation URL drops the element. This also ends a REWARD that
                // fell through without a variant view.
                if (el.content == null || el.content.isEmpty()) return null;
                LottieAnimationView animationView = new LottieAnimationView(context);
                // Errors while setting up asset fonts are logged and ignored, so the animation
                // view is still built.
                try {
                    LottieSettings lottieSpec = el.lottie;
                    if (lottieSpec != null && lottieSpec.useAssetFonts) {
                        AssetManager assetManager = context.getAssets();
                        animationView.setFontAssetDelegate(new AssetFontProvider(assetManager));
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                // A composition already cached under this URL is set directly; otherwise
                // AnimationLoader loads it into the view.
                LottieComposition composition = AnimationLoader.getInstance().getCached(el.content);
                animationView.setAdjustViewBounds(true);
                if (composition != null) {
                    animationView.setComposition(composition);
                } else {
                    AnimationLoader.loadInto(context, animationView, el.content);
                }
                // loop is a Boolean, so null and false both leave the default repeat count. Speed
                // is set whenever settings exist.
                if (el.lottie != null && el.lottie.loop != null && el.lottie.loop) {
                    animationView.setRepeatCount(LottieDrawable.INFINITE);
                }
                if (el.lottie != null) {
                    animationView.setSpeed(el.lottie.speed);
                }
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, el.weight);
                animationView.setLayoutParams(lp);
                applySize(animationView, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));
                applyMargins(animationView, lp, el);
                lp.gravity = toGravity(el.alignment);

                // Playback starts at once. Clicks report the action unless its type is NONE, and a
                // missing track flag becomes true whatever trackDefault is.
                animationView.playAnimation();
                animationView.setOnClickListener(v -> notifyActionIfEnabled(listener, el, step, v));
                return animationView;

            case "CONTAINER": {
                // Builds a nesting of views. The card frame carries corner radius, stroke and the
                // close button. An optional wrapper and background frame carry background media.
                // The inner LinearLayout holds the children with the element's padding,
                // orientation and alignment.
                MaterialCardView frame = new MaterialCardView(context, null, 0);
                LinearLayout content = new LinearLayout(context);

                // Only a container built with absLayout gets FrameLayout params, which matches the
                // FrameLayout cast in the VIDEO case and carries no weight.
                if (absLayout) {
                    parentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    parentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, el.weight);
                }

                LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                content.setPadding(
                        (int) DimensUtils.dpToPx(el.padding[3]),
                        (int) DimensUtils.dpToPx(el.padding[0]),
                        (int) DimensUtils.dpToPx(el.padding[1]),
                        (int) DimensUtils.dpToPx(el.padding[2]));
                content.setLayoutParams(childParams);
                content.setOrientation(orientationOf(el.orientation));
                content.setGravity(toGravity(el.alignment));

                View child;
                for (CarouselData childEl : el.children) {
                    // If at least one of the children fails, cancel creating the whole thing
                    child = buildElement(context, childEl, step, listener, false, trackDefault);
                    if (child == null) {
                        return null;
                    }

                    // In GROUP_DISTRIBUTE mode each child gets width 0 and weight 1, so three
                    // children in a horizontal layout share the free width in thirds. These new
                    // params replace the ones the child was built with, so its margins are set
                    // again here, while its own gravity, weight and size are dropped.
                    if (el.distribution.equals(CarouselData.GROUP_DISTRIBUTE)) {
                        LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        childLp.setMargins(
                                (int) DimensUtils.dpToPx(childEl.margins[3]),
                                (int) DimensUtils.dpToPx(childEl.margins[0]),
                                (int) DimensUtils.dpToPx(childEl.margins[1]),
                                (int) DimensUtils.dpToPx(childEl.margins[2])
                        );
                        child.setLayoutParams(childLp);
                    }
                    content.addView(child);
                }
                // Positive sizes go on the inner layout, while the frame's params only take -1
                // (fill parent). A container 300 dp wide therefore gets a wrapping frame around a
                // 300 dp content layout.
                applySize(content, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));
                if (el.width == -1) {
                    parentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (el.height == -1) {
                    parentParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                View contentFinal;
                // Background media adds two layers: a full-size wrapper and a FrameLayout holding
                // the content. loadBackgroundImage receives that FrameLayout along with the scale
                // type and the element's uncapped width and height.
                if (!style.backgroundMedia().isEmpty()) {
                    LinearLayout wrapper = new LinearLayout(context);
                    LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    wrapper.setLayoutParams(wrapperParams);
                    FrameLayout backgroundFrame = new FrameLayout(context);
                    FrameLayout.LayoutParams lpFrame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    backgroundFrame.setLayoutParams(lpFrame);
                    if (!el.style.backgroundMedia().isEmpty()) {
                        ImageView.ScaleType bgScaleType = DimensUtils.scaleTypeOf(el.style);
                        DimensUtils.loadBackgroundImage(context, backgroundFrame, el.style.backgroundUrl, bgScaleType, el.style.backgroundType, el.width, el.height);
                    }
                    backgroundFrame.addView(content);
                    wrapper.addView(backgroundFrame);
                    contentFinal = wrapper;
                } else {
                    contentFinal = content;
                }

                // The background colour goes on the outermost inner view, which is the wrapper
                // when media exists and the content layout otherwise.
                if (StyleConfig.isHexColor(style.backgroundColor)) {
                    contentFinal.setBackgroundColor(Color.parseColor(style.backgroundColor));
                }

                frame.setLayoutParams(parentParams);
                // The card itself is transparent with zero elevation, so only its radius and
                // stroke add to what is drawn.
                frame.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));

                applyGroupMargins(frame, parentParams, el);
                frame.addView(contentFinal);

                if (style.cornerRadius != null) {
                    frame.setRadius(DimensUtils.dpToPx(style.cornerRadius));
                }
                if (style.strokeWidth != null) {
                    frame.setStrokeWidth((int) DimensUtils.dpToPx(style.strokeWidth));
                }
                if (StyleConfig.isHexColor(style.strokeColor)) {
                    frame.setStrokeColor(Color.parseColor(style.strokeColor));
                }
                frame.setCardElevation(0);

                // Close button only on the step's top-level element
                if (step != null && step.showClose && step.element == el) {
                    // step.element == el compares references, so only the exact root object that
                    // createStepView passes matches, not an equal element deeper in the tree.
                    ImageView closeBtn = new ImageView(context);
                    closeBtn.setImageResource(R.drawable.plotline_ic_close);
                    // A valid hex closeColor replaces the plain icon with a tinted copy of the
                    // same drawable.
                    if (StyleConfig.isHexColor(step.closeColor)) {
                        closeBtn.setImageDrawable(StyleConfig.createTintedDrawable(context, R.drawable.plotline_ic_close, Color.parseColor(step.closeColor)));
                    }
                    closeBtn.setAdjustViewBounds(true);
                    closeBtn.setScaleType(ImageView.ScaleType.FIT_XY);

                    MaterialCardView closeBtnContainer = new MaterialCardView(context, null, 0);
                    closeBtnContainer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    // A radius of 360 is at least half the button's side for any size up to 720
                    // px, which makes the container a circle.
                    closeBtnContainer.setRadius(360.0f);
                    // The container is the icon plus padding on both sides: closeSize 16 and
                    // closePadding 4 give a 24 dp square with the icon inset 4 dp on each side.
                    int size = (int) DimensUtils.dpToPx(step.closeSize + step.closePadding * 2);
                    FrameLayout.LayoutParams closeBtnLp = new FrameLayout.LayoutParams(size, size);
                    closeBtnContainer.setContentPadding(
                            (int) DimensUtils.dpToPx(step.closePadding),
                            (int) DimensUtils.dpToPx(step.closePadding),
                            (int) DimensUtils.dpToPx(step.closePadding),
                            (int) DimensUtils.dpToPx(step.closePadding));
                    // END gravity works because MaterialCardView is a FrameLayout. With no
                    // vertical gravity the button sits at the top end corner, and it is added
                    // after the content so it is drawn over it.
                    closeBtnLp.gravity = Gravity.END;
                    closeBtnContainer.setElevation(0);
                    closeBtnContainer.setLayoutParams(closeBtnLp);
                    closeBtnContainer.addView(closeBtn);
                    // Closing reports the step with no action, with track and finish both true.
                    closeBtnContainer.setOnClickListener(v -> notifyStepContinue(listener, step, v));

                    frame.addView(closeBtnContainer);
                }

                // Container clicks are wired only when both the action id and the action type are
                // non-empty. el.action and its id and type must be non-null for every container,
                // since they are read here unconditionally.
                if (!el.action.id.isEmpty() && !el.action.type.isEmpty()) {
                    frame.setOnClickListener(v -> notifyActionClicked(listener, step, el, v));
                }
                return frame;
            }

            default:
                return null;
        }
    }

    /**
     * Reports a close for the step without an action, always tracked and always finishing.
     */
    public static void notifyStepContinue(FlowActionListener listener, FlowStep step, View textView) {
        if (listener != null) {
            listener.onAction(step.id, null, null, null, null, true, true);
        }
    }

    /**
     * Used by containers: reports the element's action, and a missing track or finish flag becomes
     * false, so a container click is untracked unless its action says otherwise.
     */
    public static void notifyActionClicked(FlowActionListener listener, FlowStep step, CarouselData el, View textView) {
        if (listener != null) {
            listener.onAction(step.id, el.action.id, el.action.type, el.action.value, el.action.platform,
                    el.action.track == null ? false : el.action.track, el.action.finish == null ? false : el.action.finish);
        }
    }
    /**
     * Used by buttons with an action: a missing track flag falls back to the trackDefault passed
     * down from createElement, and a missing finish flag to false.
     */
    public static void notifyActionWithFlag(FlowActionListener listener, FlowStep step, CarouselData el, boolean trackDefault, View textView) {
        if (listener != null) {
            listener.onAction(step.id, el.action.id, el.action.type, el.action.value, el.action.platform,
                    el.action.track == null ? trackDefault : el.action.track, el.action.finish == null ? false : el.action.finish);
        }
    }

    /**
     * Used by images: works like notifyActionWithFlag, but nothing is sent when the action type is
     * NONE. Objects.equals keeps a null type from throwing and lets it through.
     */
    public static void notifyActionTrackedDefault(FlowActionListener listener, CarouselData el, FlowStep step, boolean trackDefault, View view) {
        if (listener != null && !Objects.equals(el.action.type, "NONE")) {
            listener.onAction(step.id, el.action.id, el.action.type, el.action.value, el.action.platform,
                    el.action.track == null ? trackDefault : el.action.track, el.action.finish == null ? false : el.action.finish);
        }
    }
    /**
     * Used by Lottie views: skips NONE actions like notifyActionTrackedDefault, but a missing
     * track flag always becomes true rather than following trackDefault.
     */
    public static void notifyActionIfEnabled(FlowActionListener listener, CarouselData el, FlowStep step, View view) {
        if (listener != null && !Objects.equals(el.action.type, "NONE")) {
            listener.onAction(step.id, el.action.id, el.action.type, el.action.value, el.action.platform,
                    el.action.track == null ? true : el.action.track, el.action.finish == null ? false : el.action.finish);
        }
    }


    /**
     * Collects the placeholder names found in TEXT and BUTTON content across the whole tree,
     * parent first with duplicates kept. These are the same placeholders resolveText fills from
     * step variables.
     */
    public static List<String> collectTextFonts(CarouselData el) {
        ArrayList<String> texts = new ArrayList<>();
        if (el.type.equals("TEXT") || el.type.equals("BUTTON")) {
            texts.addAll(DimensUtils.findPlaceholders(el.content));
        }
        for (CarouselData childEl : el.children) {
            texts.addAll(collectTextFonts(childEl));
        }
        return texts;
    }

    /**
     * Collects a StyleSpec for every element whose style hasFont reports as naming a font, parent
     * first. An element without a style ends the walk on that branch, so its children are not
     * checked.
     */
    public static List<StyleSpec> collectImageSpecs(CarouselData el) {
        ArrayList<StyleSpec> specs = new ArrayList<>();
        if (el.style != null) {
            StyleSpec tempSpec = new StyleSpec(el.style);
            if (tempSpec.hasFont()) {
                specs.add(tempSpec);
            }
        } else {
            return specs;
        }
        for (CarouselData childEl : el.children) {
            specs.addAll(collectImageSpecs(childEl));
        }
        return specs;
    }

    /**
     * Collects the image URLs in the tree: image and shapeable image content, container background
     * images, and each video's thumbnail, poster, icon, overlay, unmute and mute icons. Video URLs
     * are skipped when null or empty, except the two mute icons, which must be non-null since
     * isEmpty is called on them directly. Order is parent first, duplicates kept.
     */
    public static List<String> collectImageUrls(CarouselData el) {
        ArrayList<String> urls = new ArrayList<>();
        if (el.type.equals("IMAGE") || el.type.equals("SHAPEABLEIMAGE")) {
            urls.add(el.content);
        }
        // A background URL counts only for a container whose background type is exactly IMAGE;
        // LOTTIE backgrounds are listed by collectLottieUrls instead.
        if (el.type.equals("CONTAINER") && !el.style.backgroundMedia().isEmpty() &&
                Objects.equals(el.style.backgroundType, "IMAGE")) {
            urls.add(el.style.backgroundUrl);
        }
        if (el.type.equals("VIDEO")) {
            if (el.videoSettings != null) {
                if (el.videoSettings.thumbnailUrl != null && !el.videoSettings.thumbnailUrl.isEmpty()) {
                    urls.add(el.videoSettings.thumbnailUrl);
                }
                if (el.videoSettings.posterUrl != null && !el.videoSettings.posterUrl.isEmpty()) {
                    urls.add(el.videoSettings.posterUrl);
                }
                if (el.videoSettings.iconUrl != null && !el.videoSettings.iconUrl.isEmpty()) {
                    urls.add(el.videoSettings.iconUrl);
                }
                if (el.videoSettings.overlayUrl != null && !el.videoSettings.overlayUrl.isEmpty()) {
                    urls.add(el.videoSettings.overlayUrl);
                }
                if (!el.videoSettings.unmuteIcon.isEmpty()) {
                    urls.add(el.videoSettings.unmuteIcon);
                }
                if (!el.videoSettings.muteIcon.isEmpty()) {
                    urls.add(el.videoSettings.muteIcon);
                }
            }
        }
        for (CarouselData childEl : el.children) {
            urls.addAll(collectImageUrls(childEl));
        }
        return urls;
    }

    /**
     * Collects Lottie URLs from LOTTIE content and from container backgrounds of type LOTTIE.
     * REWARD elements are not included, even though buildElement can fall through to the LOTTIE
     * case with their content.
     */
    public static List<String> collectLottieUrls(CarouselData el) {
        ArrayList<String> urls = new ArrayList<>();
        if (el.type.equals("LOTTIE")) {
            urls.add(el.content);
        }
        if (el.type.equals("CONTAINER") && !el.style.backgroundMedia().isEmpty() &&
                Objects.equals(el.style.backgroundType, "LOTTIE")) {
            urls.add(el.style.backgroundUrl);
        }
        for (CarouselData childEl : el.children) {
            urls.addAll(collectLottieUrls(childEl));
        }
        return urls;
    }

    /**
     * Collects VIDEO elements that have both settings and content, returned as element objects
     * rather than URLs.
     */
    public static List<CarouselData> collectVideoElements(CarouselData el) {
        ArrayList<CarouselData> videos = new ArrayList<>();
        if (el.type.equals("VIDEO")) {
            if (el.videoSettings != null) {
                if (el.content != null) {
                    videos.add(el);
                }
            }
        }
        for (CarouselData childEl : el.children) {
            videos.addAll(collectVideoElements(childEl));
        }
        return videos;
    }

    /**
     * Collects WEBVIEW elements flagged for preload; buildElement reuses the FlowWebView found in
     * el.preloadedWebView for such elements.
     */
    public static List<CarouselData> collectWebViewElements(CarouselData el) {
        ArrayList<CarouselData> webViews = new ArrayList<>();
        if (el.type.equals("WEBVIEW")) {
            if (el.preload) {
                webViews.add(el);
            }
        }
        for (CarouselData childEl : el.children) {
            webViews.addAll(collectWebViewElements(childEl));
        }
        return webViews;
    }

    /**
     * Lays children out as horizontal LinearLayout rows stacked in a vertical wrapper, filling row
     * by row. Returns null when columns is zero or less, when there are no children, or when any
     * child fails to build.
     */
    public static LinearLayout createGridLayout(Context context, FlowStep step, CarouselData el, FlowActionListener listener, ElementStyle style, Boolean isHorizontal) {
        GridSpec grid = el.grid;
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // el.grid must be non-null, since its columns field is read here.
        if (grid.columns <= 0 || el.children.isEmpty()) return null;

        int totalChildren = el.children.size();
        int columns = grid.columns;
        // Rows round up: 7 children in 3 columns give ceil(7/3) = 3 rows, with the last row
        // holding one child and leaving two empty slots.
        int rows = (int) Math.ceil((double) totalChildren / columns);

        int childIndex = 0;
        // create rows
        for (int row = 0; row < rows; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // populate each row with children
            for (int column = 0; column < columns; column++) {
                if (childIndex < totalChildren) {
                    CarouselData childEl = el.children.get(childIndex);
                    childIndex++;

                    // Grid children always build with trackDefault true, whatever the caller's
                    // value, and with absLayout false.
                    View child = buildElement(context, childEl, step, listener, false, true);
                    if (child == null) {
                        return null;
                    }

                    // By default, cells share the row width with weight 1 and take the full row
                    // height.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1
                    );
                    // In horizontal-scroll mode each cell gets a fixed size, converted from dp,
                    // taken from its element's first child. Every grid child element must
                    // therefore have at least one child of its own, and no weight is set.
                    if (isHorizontal) {
                        int width = (int) DimensUtils.dpToPx(childEl.children.get(0).width);
                        int height = (int) DimensUtils.dpToPx(childEl.children.get(0).height);
                        params = new LinearLayout.LayoutParams(width, height);
                    }

                    // Any ViewGroup cell has its first inner view reset to fill it with
                    // FrameLayout params, replacing that view's own size, margins and weight.
                    if (child instanceof ViewGroup) {
                        ViewGroup childGroup = (ViewGroup) child;
                        if (childGroup.getChildCount() > 0) {
                            childGroup.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            ));
                        }
                    }

                    // Edge margins apply only in horizontal mode: the element's left margin before
                    // the first column and its right margin after the last. Other columns start
                    // with columnSpacing, and rows after the first get rowSpacing on top. With 4
                    // columns, left and right margins of 16 and columnSpacing 8, column 0 starts
                    // at 16, columns 1 to 3 start at 8, and column 3 ends with 16.
                    int endMargin = isHorizontal && column == columns - 1 ? (int) DimensUtils.dpToPx(el.margins[1]) : 0;
                    int startMargin = (isHorizontal && column == 0) ? (int) DimensUtils.dpToPx(el.margins[3]) :
                            column != 0 ? (int) DimensUtils.dpToPx(grid.columnSpacing) : 0;
                    int topMargin = row != 0 ? (int) DimensUtils.dpToPx(grid.rowSpacing) : 0;

                    params.setMargins(startMargin, topMargin, endMargin, 0);
                    child.setLayoutParams(params);

                    rowLayout.addView(child);
                }
            }
            wrapper.addView(rowLayout);
        }
        // The grid's padding goes on the wrapper, around all rows. The element's margins are
        // applied by the enclosing card, or in horizontal mode they are split between the scroll
        // view (top, bottom) and the edge cells (left, right).
        wrapper.setPadding(
                (int) DimensUtils.dpToPx(el.padding[3]),
                (int) DimensUtils.dpToPx(el.padding[0]),
                (int) DimensUtils.dpToPx(el.padding[1]),
                (int) DimensUtils.dpToPx(el.padding[2])
        );

        if (StyleConfig.isHexColor(style.backgroundColor)) {
            wrapper.setBackgroundColor(Color.parseColor(style.backgroundColor));
        }

        applySize(wrapper, capToMaxWidth(context, el.width), capToMaxHeight(context, el.height));
        return wrapper;
    }


    /**
     * Depth-first search that checks a view before its children and the children in index order.
     * It returns the first FlowVideoView found, or null when there is none.
     */
    public static FlowVideoView findVideoView(View v) {
        if (v == null) {
            return null;
        } else if (v instanceof FlowVideoView) {
            return (FlowVideoView) v;
        } else if (v instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) v;
            FlowVideoView fv;
            for (int i = 0; i < vGroup.getChildCount(); i++) {
                fv = findVideoView(vGroup.getChildAt(i));
                if (fv != null) {
                    return fv;
                }
            }
        }
        return null;
    }
}
