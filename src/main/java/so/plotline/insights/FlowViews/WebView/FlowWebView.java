package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.ButtonAction;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.PlotlineGlobals.FlowActionListener;

/**
 * A WEBVIEW element: loads the element's url (its content) with JavaScript on. The page runs a
 * step's button action by calling `PlotlineFlow.onAction(json)` with an action object
 * ({id, type, value, platform, track, finish}); it is reported to the step's listener.
 */
public class FlowWebView extends WebView {
    public final CarouselData element;
    public FlowActionListener listener;

    @SuppressLint("SetJavaScriptEnabled")
    public FlowWebView(Context context, CarouselData element) {
        super(context);
        this.element = element;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(this, "PlotlineFlow");
        if (element.content != null && !element.content.isEmpty()) {
            loadUrl(element.content);
        }
    }

    public void setActionListener(FlowActionListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onAction(String actionJson) {
        try {
            ButtonAction action = new ButtonAction(new JSONObject(actionJson));
            FlowActionListener l = listener;
            if (l != null) {
                post(() -> l.onAction(null, action.id, action.type, action.value, action.platform,
                        action.track == null ? true : action.track, action.finish == null ? false : action.finish));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
