/*
 * Builds one row of a single-choice question: a circular indicator, a label and an optional
 * Glide-loaded image, colored from StyleConfig. setState repaints the row for "SELECTED" or for
 * any other state string, and the constructor starts it unselected. A tap marks the row selected
 * at once and reports its optionId to OptionSelectListener half a second later, giving the
 * highlight time to show. This class never clears its own selection; unselecting is done only by
 * calling setState.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewStyler;

public class SingleOptionView extends LinearLayout {
    public LinearLayout container;
    public TextView optionText;
    public ImageView optionImage;
    /**
     * Typed as TextView: the radio indicator is a plain view whose background drawable is swapped
     * to show the state.
     */
    public TextView checkBox;
    public Boolean hasImage = false;

    public SingleOptionView(
            Context context,
            String optionId, String optionText, String imageUrl,
            int imageHeight,
            final OptionSelectListener optionSelectListener)
    {
        super(context);

        View.inflate(getContext(), R.layout.plotline_single_correct_option_layout, this);

        // An empty URL gives a text-only row; imageUrl must not be null, since isEmpty is called
        // on it.
        this.hasImage = (Boolean) !imageUrl.isEmpty();
        this.checkBox = (TextView) findViewById(R.id.checkbox);
        this.optionImage = (ImageView) findViewById(R.id.option_image);
        this.optionText = (TextView) findViewById(R.id.option_text);
        this.container = (LinearLayout) findViewById(R.id.ll_option);

        this.optionText.setText(optionText);


        // Default bordered background outlined in the text color; setState("UNSELECTED") below
        // replaces it with the border-color version.
        if (container != null) {
            int textColor = StyleConfig.parseColor(
                    getContext(),
                    StyleConfig.optionTextColor,
                    R.color.plotline_option_text
            );
            int bgColor = StyleConfig.parseColor(
                    getContext(),
                    StyleConfig.optionBackgroundColor,
                    R.color.plotline_option_background
            );
            int borderRadius = StyleConfig.studyOptionStyle.buttonTextColor;
            container.setBackground(
                    StyleConfig.createBorderedRoundedDrawable(
                            getContext(),
                            R.drawable.plotline_optionbg,
                            textColor,
                            1,
                            bgColor,
                            borderRadius
                    )
            );
        }


        int textColor = StyleConfig.parseColor(
                getContext(),
                StyleConfig.optionTextColor,
                R.color.plotline_option_text
        );
        ViewStyler.applyTextStyle(this.optionText, optionText, textColor, "TEXT_TYPE_OPTION_TEXT");

        // If image is present, then load it, associate with widget
        if (hasImage) {
            // The dp height is converted to pixels and also set on the layout, so the row keeps
            // that height while Glide loads.
            int targetHeight = (int) DimensUtils.dpToPx(imageHeight);
            int radius = (int) DimensUtils.dpToPx(2.0F);
            RequestOptions requestOptions = new RequestOptions()
                    .override(ViewGroup.LayoutParams.WRAP_CONTENT, targetHeight)
                    .centerInside();
            RoundedCorners roundedCorners = new RoundedCorners(radius);
            Glide.with(context).load(imageUrl).apply(requestOptions).transform(roundedCorners).into(optionImage);
            optionImage.getLayoutParams().height = targetHeight;
            // With an image the indicator circle is hidden, so selection shows only through the
            // container background.
            checkBox.setVisibility(GONE);
        } else {
            optionImage.setVisibility(GONE);
        }

        // Any string other than "SELECTED" gives the unselected look; no listener is called here.
        setState("UNSELECTED");

        // optionId and the listener are captured by the lambda; the class keeps no field for
        // either.
        this.container.setOnClickListener(v -> onOptionClicked(optionSelectListener, optionId, v));

        ViewStyler.applyOptionSpacing(container, false);
    }

    /**
     * Colors are read from StyleConfig on every call, so a style change takes effect on the next
     * repaint; state is compared with equals, so a null state throws.
     */
    public void setState(String state) {
        // Get styling for text and border
        int textColor = StyleConfig.parseColor(
                getContext(),
                StyleConfig.optionTextColor,
                R.color.plotline_option_text
        );
        int borderColor = StyleConfig.parseColor(
                getContext(),
                StyleConfig.optionBorderColor,
                R.color.plotline_option_border
        );
        int bgColor = StyleConfig.parseColor(
                getContext(),
                StyleConfig.optionBackgroundColor,
                R.color.plotline_option_background
        );

        // Get styling for selected state
        int borderRadius = StyleConfig.studyOptionStyle.buttonTextColor;
        int bgColorSelected = StyleConfig.parseColor(
                getContext(),
                StyleConfig.studyOptionStyle.descriptionColor,
                R.color.plotline_option_background
        );
        int textColorSelected = StyleConfig.parseColor(
                getContext(),
                StyleConfig.studyOptionStyle.buttonBackgroundColor,
                R.color.plotline_option_text
        );

        // Actually apply styling to views
        if (state.equals("SELECTED")) {
            // Selected: a filled circle in the normal text color plus the selected container
            // drawable; the label color is not touched.
            checkBox.setBackground(
                    StyleConfig.createRadioDrawable(
                            getContext(),
                            R.drawable.plotline_circle_filled,
                            textColor
                    )
            );
            container.setBackground(
                    StyleConfig.createBorderedRoundedDrawable(
                            getContext(),
                            R.drawable.plotline_optionbgselected,
                            textColorSelected,
                            1,
                            bgColorSelected,
                            borderRadius
                    )
            );
        } else {
            // Unselected: a stroked circle of width 1 in the text color, and the container border
            // in the option border color.
            this.optionText.setTextColor(textColor);
            checkBox.setBackground(
                    StyleConfig.createStrokedDrawable(
                            getContext(),
                            R.drawable.plotline_circle,
                            textColor,
                            1
                    )
            );

            container.setBackground(
                    StyleConfig.createBorderedRoundedDrawable(
                            getContext(),
                            R.drawable.plotline_optionbg,
                            borderColor,
                            1,
                            bgColor,
                            borderRadius
                    )
            );
        }
    }

    /**
     * Repeated taps each repaint and each post another callback, so the listener can receive the
     * same id more than once.
     */
    private void onOptionClicked(final OptionSelectListener optionSelectListener, final String optionId, final View view) {
        // The no-argument Handler binds to the calling thread's looper, which for a click listener
        // is the main thread, so onSelected runs there.
        setState("SELECTED");

        // Callback after 500ms
        new Handler().postDelayed(
                () -> optionSelectListener.onSelected(optionId),
                500);
    }

    /**
     * Receives the id of the tapped option after the delay.
     */
    public interface OptionSelectListener {
        void onSelected(String optionId);
    }
}
