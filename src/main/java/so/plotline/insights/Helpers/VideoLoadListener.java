/*
 * Finishes a video element's placeholder once its media has been prefetched. onComplete builds the
 * element preview and, if one is returned, posts two UI updates: one hides the looping Lottie
 * placeholder and one adds the preview to the layout. ViewStyler.loadMedia creates it for VIDEO
 * elements.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;

import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Models.QuestionModel;

public class VideoLoadListener implements FlowLoader.LoadListener {
    public final QuestionModel question;
    public final LottieAnimationView animationView;
    public final Context context;
    public final LinearLayout layout;

    public VideoLoadListener(Context context, QuestionModel question, LottieAnimationView animationView, LinearLayout layout) {
        this.question = question;
        this.animationView = animationView;
        this.context = context;
        this.layout = layout;
    }

    public static void hideView(LottieAnimationView animationView) {
        animationView.setVisibility(View.GONE);
    }

    public static void addChildView(LinearLayout layout, View view) {
        layout.addView(view);
    }

    @Override
    public void onComplete() {
        View child = FlowViewFactory.createPreview(context, question);
        // When no preview is produced, the placeholder animation keeps playing and nothing is
        // added.
        if (child != null) {
            // post queues each change on the views' UI thread instead of touching the views from
            // the completion callback.
            animationView.post(() -> hideView(animationView));
            layout.post(() -> addChildView(layout, child));
        }
    }
}
