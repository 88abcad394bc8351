/*
 * Holds the display settings of a carousel as public fields, each starting at a built-in default.
 * The no-argument constructor keeps every default. The JSON constructor overrides a field only
 * when its key is present, so a partial object changes just the settings it names.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

/** Settings of a CAROUSEL element (sizes in dp, interval in ms), read under the same key names. */
public class CarouselConfig {
    /**
     * These initializers run before either constructor body, so the JSON constructor sees them as
     * its fallbacks.
     */
    public boolean useContainer = false;
    public boolean fitHeight = false;
    public boolean peekPages = false;
    public boolean infiniteScroll = false;
    public boolean showIndicators = true;
    public boolean autoScroll = false;
    public boolean indicatorsOverlay = false;
    public float pageWidthRatio = 1f;
    public float pageMargin = 0;
    public float indicatorPaddingTop = 8;
    public float indicatorPaddingBottom = 8;
    public float indicatorSpacing = 6;
    public int initialIndex = 0;
    public int autoScrollInterval = 3000;
    public int activeIndicatorSize = 8;
    public int inactiveIndicatorSize = 6;
    public String activeIndicatorColor = "#333333";
    public String inactiveIndicatorColor = "#BBBBBB";

    public CarouselConfig() {
    }

    public CarouselConfig(JSONObject json) {
        // Each lookup passes the field's current value as the fallback, so a missing key, or a
        // value org.json cannot convert, keeps the default above.
        useContainer = json.optBoolean("useContainer", useContainer);
        fitHeight = json.optBoolean("fitHeight", fitHeight);
        peekPages = json.optBoolean("peekPages", peekPages);
        infiniteScroll = json.optBoolean("infiniteScroll", infiniteScroll);
        showIndicators = json.optBoolean("showIndicators", showIndicators);
        autoScroll = json.optBoolean("autoScroll", autoScroll);
        indicatorsOverlay = json.optBoolean("indicatorsOverlay", indicatorsOverlay);
        pageWidthRatio = (float) json.optDouble("pageWidthRatio", pageWidthRatio);
        pageMargin = (float) json.optDouble("pageMargin", pageMargin);
        indicatorPaddingTop = (float) json.optDouble("indicatorPaddingTop", indicatorPaddingTop);
        indicatorPaddingBottom = (float) json.optDouble("indicatorPaddingBottom", indicatorPaddingBottom);
        indicatorSpacing = (float) json.optDouble("indicatorSpacing", indicatorSpacing);
        // optInt truncates a fractional number, so an initialIndex of 2.7 becomes 2; no range is
        // checked here, so a negative value is stored as given.
        initialIndex = json.optInt("initialIndex", initialIndex);
        autoScrollInterval = json.optInt("autoScrollInterval", autoScrollInterval);
        activeIndicatorSize = json.optInt("activeIndicatorSize", activeIndicatorSize);
        inactiveIndicatorSize = json.optInt("inactiveIndicatorSize", inactiveIndicatorSize);
        activeIndicatorColor = json.optString("activeIndicatorColor", activeIndicatorColor);
        inactiveIndicatorColor = json.optString("inactiveIndicatorColor", inactiveIndicatorColor);
    }
}
