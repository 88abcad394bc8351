package so.plotline.insights.FlowViews;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The container that a CAROUSEL with `useContainer` puts its pager and indicator dots in, so that
 * the dots are laid out against the pager (their rules name the pager's id).
 */
public class IndicatorLayout extends RelativeLayout {
    public IndicatorLayout(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
