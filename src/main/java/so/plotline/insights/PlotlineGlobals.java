package so.plotline.insights;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.FlowStep;

/** State shared by the engine and the step views: the step being run and the one on screen. */
public class PlotlineGlobals {
    private static PlotlineGlobals instance;

    public FlowStep currentFlowStep;
    public FlowStep shownStep;
    public RectF shownRect;
    public final StudyController studyController = new StudyController();

    public interface CurrentPageListener {
        void onPageChanged(String page);
    }

    /** A step view's button or close: track = report it, finish = the step is done. */
    public interface FlowActionListener {
        void onAction(String stepId, String actionId, String actionType, String actionValue, String platform, Boolean track, Boolean finish);
    }

    public interface FlowView extends FlowActionListener {
        void show();

        void dismiss();

        boolean isShowing();
    }

    /** What is on screen now, and how to take it off. */
    public static class StudyController {
        private Runnable closer;

        public void show(Runnable closer) {
            this.closer = closer;
        }

        public boolean hasStudy() {
            return closer != null;
        }

        /** Takes the shown step off the screen; the arguments say why, as a step action does. */
        public void dismiss(String flowId, String actionId, String actionType, String actionValue, String platform, Boolean track, Boolean finish) {
            Runnable c = closer;
            closer = null;
            PlotlineGlobals.getInstance().shownStep = null;
            PlotlineGlobals.getInstance().shownRect = null;
            Plotline.getInstance().setStudyShown(false);
            if (c != null) c.run();
        }
    }

    public static PlotlineGlobals getInstance() {
        if (instance == null) instance = new PlotlineGlobals();
        return instance;
    }

    /** Forgets the shown step before a study is shown. */
    public void reset() {
        shownStep = null;
        shownRect = null;
    }

    /**
     * The view of a page element: by its id entry name (or tag) under the fragment's view, or the
     * activity's, or else the first view that the selector's text or query names.
     */
    public static View findView(Activity activity, String fragmentId, String elementId, ClientElementSelector selector) {
        if (activity == null) return null;
        View root = activity.getWindow().getDecorView();
        if (fragmentId != null && !fragmentId.isEmpty() && activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if ((fragmentId.equals(f.getTag()) || fragmentId.equals(f.getClass().getSimpleName())) && f.getView() != null) {
                    root = f.getView();
                    break;
                }
            }
        }
        if (elementId != null && !elementId.isEmpty()) {
            View byId = find(root, elementId, null);
            if (byId != null) return byId;
        }
        if (ClientElementSelector.isValid(selector)) return find(root, null, selector);
        return null;
    }

    private static View find(View view, String elementId, ClientElementSelector selector) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (elementId != null) {
            if (elementId.equals(view.getTag()) || elementId.equals(entryName(view))) return view;
        } else {
            CharSequence desc = view.getContentDescription();
            if (!selector.query.isEmpty() && desc != null && selector.query.contentEquals(desc)) return view;
            if (!selector.text.isEmpty() && view instanceof TextView && selector.text.contentEquals(((TextView) view).getText())) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), elementId, selector);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String entryName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
