/*
 * Lets native code query DOM elements inside one attached WebView and get the answers back through
 * a JavaScript interface. Each request method stores its ElementCallback under a random request id
 * in the shared callbacks map and schedules that entry's removal after a timeout. It then posts a
 * javascript: URL to the web view, and the injected script calls a JsBridge method with the same
 * id; that method looks up the callback, delivers the parsed result and drops the entry.
 * initialize must run before any request, because the request methods use webView directly. The
 * same interface also passes page logging, tracking and identify calls on to the Plotline
 * singleton.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.WebViewInstrumentation;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;

/**
 * Process-wide singleton reached through getInstance; the static request methods and the inner
 * JsBridge all read this same instance's webView and callbacks.
 */
public class PlotlineWebBridge {
    public WebView webView;
    public boolean ready = false;
    /**
     * Page key of the activity the web view was last attached to, compared with the page Plotline
     * reports by isActiveOnCurrentPage; empty when no activity could be found.
     */
    public String currentPage = "";

    /**
     * Pending requests keyed by request id. It is synchronized because entries are added on the
     * caller's thread, removed by timeout on the main thread, and read by JsBridge methods, which
     * the WebView calls on its own background thread.
     */
    public Map<String, ElementCallback> callbacks = Collections.synchronizedMap(new HashMap<String, ElementCallback>());

    public static PlotlineWebBridge instance;

    public static PlotlineWebBridge getInstance() {
        if (instance == null)
            instance = new PlotlineWebBridge();
        return instance;
    }

    /**
     * True only once initialize has marked the bridge ready and the activity hosting the web view
     * is the current page, so a web view attached on another screen is not treated as active.
     */
    public static boolean isActiveOnCurrentPage() {
        return PlotlineWebBridge.getInstance().isReady() && PlotlineWebBridge.getInstance().currentPage.equals(Plotline.getInstance().getCurrentPage());
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Receives the results of element queries run inside the web view
     */
    public interface ElementCallback {
        void onAllElements(JSONArray parsedElements);

        void onRectReceived(RectF rect);

        void onViewsPresent(List<ElementSearchObject> viewsPresent);
    }

    /**
     * Walks the chain of ContextWrapper base contexts until it meets an Activity; returns null
     * when the view's context neither is nor wraps an Activity, for example an application
     * context.
     */
    public final Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity)context;
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public void attachTo(WebView view, Activity currentActivity) {
        this.webView = view;
        // An activity passed in takes precedence; otherwise it is derived from the view's context.
        Activity activity = currentActivity == null ? findActivity(view) : currentActivity;
        // For an activity whose local class name is ui.HomeActivity the key becomes
        // a:ui.HomeActivity.
        this.currentPage = activity == null ? "" : "a:" + activity.getLocalClassName();
    }

    /**
     * Acts on the singleton rather than on this, then exposes a JsBridge to page scripts as
     * window.PlotlineNative, the name every injected script calls back through.
     */
    public void initialize(WebView view, Activity currentActivity) {
        PlotlineWebBridge.getInstance().attachTo(view, currentActivity);
        PlotlineWebBridge.getInstance().setReady(true);
        PlotlineWebBridge.getInstance().webView.addJavascriptInterface(new JsBridge(view.getContext()), "PlotlineNative");
    }

    // A request that the page never answers (it navigated away, or the script failed) is dropped
    // after this long, so that it does not hold one of the places in callbacks for good.
    private static final long UNANSWERED_REQUEST_MILLIS = 10000;

    /**
     * Removes the entry only if it still maps to this same callback, so a later request that
     * received the same id is left alone. It runs on the main looper ten seconds after
     * registration, and for answered requests it finds nothing to remove.
     */
    private static void forgetIfUnanswered(final String requestId, final ElementCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                PlotlineWebBridge.getInstance().callbacks.remove(requestId, callback);
            }
        }, UNANSWERED_REQUEST_MILLIS);
    }

    /**
     * Returns a decimal string from 0 to 9999999. Ids are not checked against pending ones, so a
     * repeated id replaces the earlier callback in the map.
     */
    public static String generateRequestId() {
        return String.valueOf(new SecureRandom().nextInt(10000000));
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; for example a\b'c becomes a\\b\'c.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Asks the page for every element that has an id and lies inside the viewport, each with the
     * page hostname as clientFragmentId and its rectangle rounded to whole CSS pixels, and hands
     * the array to onAllElements.
     */
    public static void requestAllElements(final ElementCallback callback) {
        final String requestId = PlotlineWebBridge.generateRequestId();
        // When more than 10 requests are pending the request is dropped without any callback, so
        // at most 11 can be outstanding at once.
        if (PlotlineWebBridge.getInstance().callbacks.size() > 10) return;

        PlotlineWebBridge.getInstance().callbacks.put(requestId, callback);
        forgetIfUnanswered(requestId, callback);
        // The script is loaded through post so it runs on the web view's UI thread, where WebView
        // methods must be called.
        PlotlineWebBridge.getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // isHidden treats an element as hidden if it has no id, has no offsetParent, has
                // zero width or height, starts above or left of the viewport, or ends more than
                // one pixel past its bottom or right edge.
                String jsFunction = "javascript:(function() { " +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "var elements = document.getElementsByTagName('*');" +
                        "function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 ||" +
                        " rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                        "};" +
                        "var elementsArray = [];" +
                        "for (var i = 0; i < elements.length; i++) {" +
                            "var element = elements[i];" +
                            "var rect = element.getBoundingClientRect();" +
                            "var elementObject = {" +
                                "    'clientFragmentId':  hostname," +
                                "    'clientElementId': element.id," +
                                "    'position': {" +
                                    "        'x': Math.round(rect.left)," +
                                    "        'y': Math.round(rect.top)," +
                                    "        'width': Math.round(rect.width)," +
                                    "        'height': Math.round(rect.height), " +
                                "    }" +
                            "};" +
                            "if (!isHidden(element)) elementsArray.push(elementObject);" +
                        "}" +
                        "window.PlotlineNative.allElements(" + requestId + ", JSON.stringify(elementsArray));})()";
                WebView view = PlotlineWebBridge.getInstance().webView;
                if (view == null)
                {
                    view.loadUrl(jsFunction);
                    return;
                }
                // Loading a javascript: URL runs the script in the page already shown instead of
                // navigating away.
                WebViewInstrumentation.loadUrl(view,jsFunction);
            }
        });
    }

    /**
     * Looks up one element by id on the page whose hostname equals clientFragmentId and reports
     * its rectangle in screen pixels, or null when the hostname differs, the element is missing or
     * isHidden rejects it.
     */
    public static void requestViewPosition(final String clientFragmentId, final String clientElementId, final ElementCallback callback) {
        final String requestId = PlotlineWebBridge.generateRequestId();
        if (PlotlineWebBridge.getInstance().callbacks.size() > 10) return;

        PlotlineWebBridge.getInstance().callbacks.put(requestId, callback);
        forgetIfUnanswered(requestId, callback);
        PlotlineWebBridge.getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // Both ids pass through escapeJs because they sit inside single-quoted string
                // literals of the script. Each failed check answers with an empty string, which
                // parseRect turns into a null rectangle.
                String jsFunction = "javascript:(function() { " +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "function isHidden(el) {" +
                            "var rect = el.getBoundingClientRect(); return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 ||" +
                            " rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                            "};" +
                        "if (hostname !== '" + escapeJs(clientFragmentId) + "') {" +
                            "window.PlotlineNative.viewPosition('" + requestId + "', \"\"); return;" +
                        "}" +
                        "var element = document.getElementById('" + escapeJs(clientElementId) + "');" +
                        "if (!element || isHidden(element)) {" +
                            "window.PlotlineNative.viewPosition('" + requestId + "', \"\"); return;" +
                        "}" +
                        "var rect = element.getBoundingClientRect();" +
                        "var position = {" +
                            "        'x': Math.round(rect.left)," +
                            "        'y': Math.round(rect.top)," +
                            "        'width': Math.round(rect.width)," +
                            "        'height': Math.round(rect.height)," +
                        "};" +

                        "window.PlotlineNative.viewPosition(" + requestId + ", JSON.stringify(position));})()";
                WebView view = PlotlineWebBridge.getInstance().webView;
                if (view == null)
                {
                    view.loadUrl(jsFunction);
                    return;
                }
                WebViewInstrumentation.loadUrl(view,jsFunction);
            }
        });
    }

    /**
     * Keeps only the search objects whose clientFragmentId matches the page hostname and whose
     * clientElementId names an element that isHidden accepts, and returns them to onViewsPresent.
     */
    public static void requestViewsPresent(final List<ElementSearchObject> elements, final ElementCallback callback) {
        final String requestId = PlotlineWebBridge.generateRequestId();
        if (PlotlineWebBridge.getInstance().callbacks.size() > 10) return;

        PlotlineWebBridge.getInstance().callbacks.put(requestId, callback);
        forgetIfUnanswered(requestId, callback);
        // The list is serialized on the calling thread and embedded directly as an array literal
        // in the script; an empty list gives [] and the page answers with an empty array.
        final JSONArray searchObjects = new JSONArray();
        for (ElementSearchObject obj : elements) {
            searchObjects.put(obj.toJSON());
        }
        PlotlineWebBridge.getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                String jsFunction = "javascript:(function() { function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 ||" +
                        " rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                        "};" +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "var elementSearchObjects = " + searchObjects.toString() + ";" +
                        "var elementSearchObjectsPresent = [];" +
                        "for (let i = 0; i < elementSearchObjects.length; i++) {" +
                        "   var searchObj = elementSearchObjects[i];" +
                        "   if (searchObj.clientFragmentId !== hostname) continue;" +
                        "   var element = document.getElementById(searchObj.clientElementId);" +
                        "   if (!element || isHidden(element)) continue;" +
                        "       elementSearchObjectsPresent.push(searchObj);" +
                        "} window.PlotlineNative.areViewsPresentJS(" + requestId + ", JSON.stringify(elementSearchObjectsPresent));})()";
                WebView view = PlotlineWebBridge.getInstance().webView;
                if (view == null)
                {
                    view.loadUrl(jsFunction);
                    return;
                }
                WebViewInstrumentation.loadUrl(view,jsFunction);
            }
        });
    }

    @Instrumented
    public class JsBridge {
        public Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void allElements(String requestId, String elements) {
            try {
                JSONArray elementsObj = new JSONArray(elements);
                // A null callback stored under the id is skipped; malformed JSON is logged and
                // skips the callback, but the entry is removed either way.
                if (callbacks.containsKey(requestId) && callbacks.get(requestId) != null) {
                    callbacks.get(requestId).onAllElements(elementsObj);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
            if (callbacks.containsKey(requestId)) {
                callbacks.remove(requestId);
            }
        }

        @JavascriptInterface
        public void viewPosition(String requestId, final String position) {
            // The callback is fetched now, but parsing and delivery run on the main thread so
            // onRectReceived can work with views.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            if (callbacks.containsKey(requestId) && callbacks.get(requestId) != null) {
                final ElementCallback callback = callbacks.get(requestId);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        parseRect(position, callback);
                    }
                });
            }
            // The entry is removed right away, before the posted parse runs, which is safe because
            // the callback was already captured.
            if (callbacks.containsKey(requestId)) {
                callbacks.remove(requestId);
            }
        }

        @JavascriptInterface
        public void areViewsPresentJS(String requestId, String elementSearchObjects) {
            // If any element fails to parse, the whole callback is skipped, not just that element.
            List<ElementSearchObject> elementSearchObjectList = new ArrayList<>();
            try {
                JSONArray objectsArray = new JSONArray(elementSearchObjects);
                for (int i = 0; i < objectsArray.length(); i++) {
                    elementSearchObjectList.add(new ElementSearchObject(objectsArray.getJSONObject(i)));
                }
                if (callbacks.containsKey(requestId) && callbacks.get(requestId) != null) {
                    callbacks.get(requestId).onViewsPresent(elementSearchObjectList);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
            if (callbacks.containsKey(requestId)) {
                callbacks.remove(requestId);
            }
        }

        @JavascriptInterface
        public void logMessage(String message) {
            // Writes page log text to the debug log under the Plotline tag.
            LogInstrumentation.d("Plotline", message);
        }

        @JavascriptInterface
        public boolean isPlotlineVisible() {
            // Lets the page ask whether a study is currently on screen.
            return Plotline.getInstance().getStudyShown();
        }

        @JavascriptInterface
        public void track(String eventName) {
            Plotline.track(eventName);
        }

        /**
         * Properties arrive as a JSON string because the interface passes only simple types; if
         * they cannot be parsed, the event is not tracked at all.
         */
        @JavascriptInterface
        public void track(String eventName, String eventPropsStr) {
            try {
                JSONObject eventProps = new JSONObject(eventPropsStr);
                Plotline.track(eventName, eventProps);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        /**
         * User details that are not valid JSON are logged and the identify call is not made.
         */
        @JavascriptInterface
        public void identify(String userDetailsStr) {
            try {
                JSONObject userDetails = new JSONObject(userDetailsStr);
                Plotline.identify(userDetails);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        /**
         * Treats the page's CSS-pixel values as dp, converts each one and truncates it to int,
         * then builds left, top, right, bottom. If dpToPx doubled each value, x 10, y 20, width
         * 100, height 50 would give left 20, top 40, right 220, bottom 140.
         */
        public void parseRect(String position, ElementCallback callback) {
            // The empty string is the page's signal that the element was not found or is hidden.
            if (position.equals("")) {
                callback.onRectReceived(null);
                return;
            }
            try {
                JSONObject positionJSON = new JSONObject(position);
                int x = (int) DimensUtils.dpToPx(positionJSON.getInt("x"));
                int y = (int) DimensUtils.dpToPx(positionJSON.getInt("y"));
                int width = (int) DimensUtils.dpToPx(positionJSON.getInt("width"));
                int height = (int) DimensUtils.dpToPx(positionJSON.getInt("height"));
                RectF rect = new RectF(x, y, x + width, y + height);
                callback.onRectReceived(rect);
            } catch (JSONException e) {
                DebugHelper.logException(e);
                // A malformed position is still answered, with null, so the caller is not left
                // without a result.
                callback.onRectReceived(null);
            }
        }
    }
}
