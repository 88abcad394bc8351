package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.PlotlineWidget;

/**
 * Walks an activity's views for the elements that steps can be anchored to: each shown view with
 * an id name of the app (its resource entry name) or a String tag, as {clientElementId, isWidget,
 * position{x, y, width, height}} in screen pixels, the same shape as the Compose positions.
 */
public class ViewTasks {

    public static void getAllElementPositions(Activity activity, PlotlineScreenshotPositionsCompleteListener callback) {
        JSONArray positions = new JSONArray();
        try {
            collect(activity.getWindow().getDecorView(), positions);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        callback.onPositionsReady(positions);
    }

    private static void collect(View view, JSONArray out) throws Exception {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = elementName(view);
        if (name != null && view.getWidth() > 0 && view.getHeight() > 0) {
            RectF rect = DimensUtils.getScreenRect(view);
            JSONObject position = new JSONObject();
            position.put("x", (int) rect.left);
            position.put("y", (int) rect.top);
            position.put("width", (int) rect.width());
            position.put("height", (int) rect.height());
            JSONObject element = new JSONObject();
            element.put("clientElementId", name);
            element.put("isWidget", view instanceof PlotlineWidget);
            element.put("position", position);
            out.put(element);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private static String elementName(View view) {
        if (view.getTag() instanceof String) return (String) view.getTag();
        if (view.getId() != View.NO_ID) {
            try {
                // Framework views (android:id/content...) are no elements of the app.
                if ("android".equals(view.getResources().getResourcePackageName(view.getId()))) return null;
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        return null;
    }
}
