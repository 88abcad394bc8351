package so.plotline.insights.FlowViews.CoachmarkViews;

import android.content.Context;
import android.util.TypedValue;

/** Unit conversion for coachmarks, with the context's own display density. */
public class CoachmarkUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
