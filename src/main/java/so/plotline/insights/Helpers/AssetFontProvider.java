/*
 * Supplies Lottie with a Typeface for each font family an animation names. It first looks for a
 * bundled asset in "fonts" whose name matches the family plus ".ttf", ignoring case, then asks
 * TypefaceLoader. It falls back to Typeface.DEFAULT when neither yields a font or anything throws.
 */
package so.plotline.insights.Helpers;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.airbnb.lottie.FontAssetDelegate;
import so.plotline.insights.Models.ElementStyle;
import so.plotline.insights.Models.StyleSpec;

public class AssetFontProvider extends FontAssetDelegate {
    public final AssetManager assetManager;

    public AssetFontProvider(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    @Override
    public Typeface fetchFont(String fontFamily) {
        try {
            String[] fontFiles = assetManager.list("fonts");

            if (fontFiles != null) {
                for (String fontFile : fontFiles) {
                    // Only the ".ttf" extension is matched, so family "Roboto" finds
                    // "fonts/roboto.TTF" but not "fonts/Roboto.otf".
                    if (fontFile.equalsIgnoreCase(fontFamily + ".ttf")) {
                        return Typeface.createFromAsset(assetManager, "fonts/" + fontFile);
                    }
                }
            }

            ElementStyle style = new ElementStyle();
            style.fontFamily = fontFamily;
            Typeface typeface = TypefaceLoader.loadTypeface(new StyleSpec(style));
            if (typeface != null) return typeface;
        } catch (Exception ignored) {
        }

        return Typeface.DEFAULT;
    }
}
