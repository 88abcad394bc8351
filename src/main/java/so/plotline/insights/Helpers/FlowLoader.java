package so.plotline.insights.Helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.WebView.FlowWebView;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.FlowCloseButton;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Models.StyleSpec;

/**
 * Loads what a step needs before it is shown: fonts, images, its audio, its preloaded web views and
 * its Lottie animations. The lists that the prefetch stages take hold steps, elements or questions
 * (their element trees are searched). Stages chain through no-argument listeners, so only the last
 * one, the animations (prefetchRemainingAssets), fails a load; the others are best effort.
 * Listeners are called on the main thread.
 */
public class FlowLoader {

    /** The end of a load: complete, or failed with the reason. */
    public interface LoadListener {
        void onComplete();

        default void onFailure(String error) {
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static OkHttpClient http;

    /** Loads everything a step shows, stage after stage (StepChainListener). */
    public static void load(Context context, FlowStep step, LoadListener listener) {
        if (step == null) {
            MAIN.post(() -> listener.onFailure("no step"));
            return;
        }
        List<FlowStep> steps = Collections.singletonList(step);
        new StepChainListener(context, steps, FlowViewFactory.collectVideoElements(step.element), step.audioUrl, step,
                FlowViewFactory.collectWebViewElements(step.element), steps, steps, listener).onComplete();
    }

    /** Fonts named by the elements' styles. */
    public static void prefetchAssets(Context context, List items, LoadListener listener) {
        for (CarouselData root : roots(items)) {
            for (StyleSpec spec : FlowViewFactory.collectImageSpecs(root)) {
                ActionHelper.loadTypeface(context, spec, typeface -> { });
            }
        }
        MAIN.post(listener::onComplete);
    }

    /** Images: started into Glide's cache; the load goes on without waiting for them. */
    public static void prefetchSecondaryAssets(Context context, List items, LoadListener listener) {
        for (CarouselData root : roots(items)) {
            for (String url : FlowViewFactory.collectImageUrls(root)) {
                if (url == null || url.isEmpty()) continue;
                try {
                    Glide.with(context.getApplicationContext()).load(url).preload();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        }
        MAIN.post(listener::onComplete);
    }

    /** Lottie animations (elements and backgrounds); one that cannot be loaded fails the load. */
    public static void prefetchRemainingAssets(Context context, List items, LoadListener listener) {
        List<String> urls = new ArrayList<>();
        for (CarouselData root : roots(items)) urls.addAll(FlowViewFactory.collectLottieUrls(root));
        if (urls.isEmpty()) {
            MAIN.post(listener::onComplete);
            return;
        }
        AtomicInteger left = new AtomicInteger(urls.size());
        boolean[] failed = {false};
        for (String url : urls) {
            AnimationLoader.fetch(context, url, composition -> {
                if (composition == null && !failed[0]) {
                    failed[0] = true;
                    listener.onFailure("animation not loaded: " + url);
                } else if (left.decrementAndGet() == 0 && !failed[0]) {
                    listener.onComplete();
                }
            });
        }
    }

    /** Videos: remote ones stream when shown (HlsVideoView caches them); local files are checked. */
    public static void prefetchMedia(Context context, List items, LoadListener listener) {
        for (CarouselData root : roots(items)) {
            for (CarouselData video : FlowViewFactory.collectVideoElements(root)) {
                String url = FlowCloseButton.getVideoUrl(video);
                if (!FlowCloseButton.isRemoteUrl(url) && DimensUtils.getLocalPath(context, url) == null) {
                    DebugHelper.log("Video not available: " + url);
                }
            }
        }
        MAIN.post(listener::onComplete);
    }

    /** Downloads one file of the step (its audio) into the cache, where DimensUtils.getLocalPath finds it. */
    public static void prefetchStepAsset(Context context, String url, FlowStep step, LoadListener listener) {
        if (url == null || url.isEmpty() || DimensUtils.getLocalPath(context, url) != null) {
            MAIN.post(listener::onComplete);
            return;
        }
        File target = DimensUtils.cacheFile(context, url);
        new Thread(() -> {
            // Audio is optional: without its file the step shows silent (StepAudioPlayer).
            String error = download(url, target);
            if (error != null) DebugHelper.log("Audio not loaded: " + error);
            MAIN.post(listener::onComplete);
        }).start();
    }

    /** WEBVIEW elements flagged for preload start loading now and are reused by the step's view. */
    public static void prefetchStepAssets(Context context, List elements, FlowStep step, LoadListener listener) {
        MAIN.post(() -> {
            for (Object item : elements) {
                if (item instanceof CarouselData && ((CarouselData) item).preloadedWebView == null) {
                    ((CarouselData) item).preloadedWebView = new FlowWebView(context, (CarouselData) item);
                }
            }
            listener.onComplete();
        });
    }

    private static List<CarouselData> roots(List items) {
        List<CarouselData> roots = new ArrayList<>();
        if (items == null) return roots;
        for (Object item : items) {
            if (item instanceof FlowStep && ((FlowStep) item).element != null) roots.add(((FlowStep) item).element);
            else if (item instanceof CarouselData) roots.add((CarouselData) item);
            else if (item instanceof QuestionModel && ((QuestionModel) item).element != null) roots.add(((QuestionModel) item).element);
        }
        return roots;
    }

    private static String download(String url, File target) {
        try {
            if (http == null) http = new OkHttpClient();
            try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) return "HTTP " + response.code() + " for " + url;
                File part = new File(target.getPath() + ".part");
                try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                return part.renameTo(target) ? null : "cannot write " + target;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            return e.toString();
        }
    }
}
