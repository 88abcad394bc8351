package callbacks;

import so.plotline.insights.ActivityCallback;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineGlobals;

/**
 * Posted by Plotline.trackPage while a step is on screen: the step is taken off when the new page
 * is not one of its pages (its journey's pages for a journey step).
 */
public class PageShownRunnable implements Runnable {
    private final String page;
    private final int kind;

    public PageShownRunnable(String page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (!page.equals(Plotline.getInstance().getCurrentPage())) return;
            Plotline.validateFlowPage(page);
            PlotlineGlobals globals = PlotlineGlobals.getInstance();
            if (globals.shownStep != null && !globals.shownStep.pages.isEmpty() && !globals.shownStep.pages.contains(page)) {
                ActivityCallback.dismissActiveStudy();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
