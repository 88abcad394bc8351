package so.plotline.insights.Helpers;

import android.content.Context;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lottie animations from urls, kept once loaded so that a step shows a prefetched animation at
 * once. A failed load is logged and leaves the view empty.
 */
public class AnimationLoader {
    private static final AnimationLoader INSTANCE = new AnimationLoader();
    private final Map<String, LottieComposition> cache = new ConcurrentHashMap<>();

    public static AnimationLoader getInstance() {
        return INSTANCE;
    }

    public LottieComposition getCached(String url) {
        return url == null ? null : cache.get(url);
    }

    public interface Done {
        void onDone(LottieComposition composition);
    }

    /** Loads (or takes from the cache) the animation at url; `done` gets null when it fails. */
    public static void fetch(Context context, String url, Done done) {
        LottieComposition cached = INSTANCE.getCached(url);
        if (cached != null) {
            done.onDone(cached);
            return;
        }
        LottieCompositionFactory.fromUrl(context, url)
                .addListener(composition -> {
                    INSTANCE.cache.put(url, composition);
                    done.onDone(composition);
                })
                .addFailureListener(e -> {
                    DebugHelper.logException(e);
                    done.onDone(null);
                });
    }

    public static void loadInto(Context context, LottieAnimationView view, String url) {
        if (url == null || url.isEmpty()) return;
        fetch(context, url, composition -> {
            if (composition != null) view.setComposition(composition);
        });
    }
}
