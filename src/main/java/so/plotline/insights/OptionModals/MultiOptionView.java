/*
 * Builds one selectable row of a multi-choice question: a checkbox, a label and an optional image
 * loaded with Glide, inflated from a layout and colored from StyleConfig. The selected flag holds
 * the row's state, and setIsSelected repaints the container and checkbox from it and then notifies
 * the MultiChoiceView callback. Taps on the row and changes of the checkbox both lead into
 * setIsSelected, so the two stay in step. The callback fires on every state write, including the
 * unselected setup done in the constructor.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import so.plotline.insights.Modal.MultiChoiceView;

public class MultiOptionView extends LinearLayout {
    public TextView optionText;
    public String optionId;
    public MultiChoiceView.Callback2 listener;
    public ImageView optionImage;
    public CheckBox checkBox;
    public LinearLayout optionContainer;
    /**
     * Boxed flag written only by setIsSelected; isSelected unboxes it, so it must never be set to
     * null.
     */
    public Boolean selected = false;
    /**
     * True when a non-empty image URL was given; an image row hides its checkbox.
     */
    public Boolean hasImage = false;

    public MultiOptionView(Context context, String optionId, String optionText,
                           String imageUrl, int imageHeight,
                           MultiChoiceView.Callback2 listener) {
        super(context);

        this.optionId = optionId;
        this.listener = listener;

        // Inflation has to come first because every findViewById below looks up views inside this
        // layout.
        View.inflate(getContext(), R.layout.plotline_multi_correct_option_layout, this);
        // An empty URL gives a text-only row; imageUrl must not be null, since isEmpty is called
        // on it.
        this.hasImage = (Boolean) !imageUrl.isEmpty();
        this.checkBox = (CheckBox) findViewById(R.id.checkbox);
        this.optionImage = (ImageView) findViewById(R.id.option_image);
        this.optionText = (TextView) findViewById(R.id.option_text);
        optionContainer = (LinearLayout) findViewById(R.id.ll_option);

        this.optionText.setText(optionText);

        // Sets a default bordered background outlined in the text color; setIsSelected below
        // replaces it right away with the unselected look.
        if (optionContainer != null) {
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
            optionContainer.setBackground(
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
            // The image height is given in dp and converted to pixels, and the layout height is
            // set to the same pixel value so the row reserves that space before Glide finishes
            // loading.
            int targetHeight = (int) DimensUtils.dpToPx(imageHeight);
            int radius = (int) DimensUtils.dpToPx(2.0F);
            RequestOptions requestOptions = new RequestOptions()
                    .override(ViewGroup.LayoutParams.WRAP_CONTENT, targetHeight)
                    .centerInside();
            RoundedCorners roundedCorners = new RoundedCorners(radius);
            Glide.with(context).load(imageUrl).apply(requestOptions).transform(roundedCorners).into(optionImage);
            optionImage.getLayoutParams().height = targetHeight;
            // With an image the checkbox is hidden, so selection shows only through the container
            // background.
            checkBox.setVisibility(GONE);
        } else {
            optionImage.setVisibility(GONE);
        }

        // Paints the initial unselected state before the listeners are attached, so onCheckChange
        // is not triggered, but listener.onFinish is still called once here.
        setIsSelected(selected);

        this.optionContainer.setOnClickListener(v -> onOptionClick(v));
        // setChecked inside setIsSelected re-enters here when the checked state flips;
        // CompoundButton notifies only on a real change, so the re-entry stops after one round.
        this.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChange(buttonView, isChecked));

        ViewStyler.applyOptionSpacing(optionContainer, false);
    }

    public String getOptionId() {
        return optionId;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Recomputes every color from StyleConfig on each call, so the current style values are used,
     * then repaints and finally notifies the listener.
     */
    public void setIsSelected(Boolean selected) {
        this.selected = selected;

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
        int bgColorSelected = StyleConfig.parseColor(
                getContext(),
                StyleConfig.studyOptionStyle.descriptionColor,
                R.color.plotline_option_background
        );
        int borderRadius = StyleConfig.studyOptionStyle.buttonTextColor;
        int textColorSelected = StyleConfig.parseColor(
                getContext(),
                StyleConfig.studyOptionStyle.buttonBackgroundColor,
                R.color.plotline_option_text
        );

        // Actually apply changes to views
        if (selected) {
            // Selected: the border uses the selected text color and the selected drawable; the
            // label color is left unchanged.
            this.checkBox.setChecked(true);
            optionContainer.setBackground(
                    StyleConfig.createBorderedRoundedDrawable(
                            getContext(),
                            R.drawable.plotline_optionbgselected,
                            textColorSelected,
                            1,
                            bgColorSelected,
                            borderRadius
                    )
            );
            // The checkbox tint is the normal text color in both states; only the container
            // drawable and colors differ between them.
            StyleConfig.setCheckBoxTint(this.checkBox, textColor);
        } else {
            // Unselected: the label goes back to the normal text color and the border is drawn in
            // the option border color.
            this.checkBox.setChecked(false);

            this.optionText.setTextColor(textColor);
            optionContainer.setBackground(
                    StyleConfig.createBorderedRoundedDrawable(
                            getContext(),
                            R.drawable.plotline_optionbg,
                            borderColor,
                            1,
                            bgColor,
                            borderRadius
                    )
            );

            StyleConfig.setCheckBoxTint(this.checkBox, textColor);
        }

        // Inform about change
        if(listener != null) {
            // Runs on every call, even with an unchanged value, so a row tap reaches onFinish
            // twice: once from the re-entry through onCheckChange and once from this outer call.
            listener.onFinish();
        }
    }

    private void onOptionClick(View view) {
        // Toggles from the stored flag, so tapping a selected row deselects it.
        setIsSelected(!this.selected);
    }

    private void onCheckChange(CompoundButton buttonView, boolean isChecked) {
        setIsSelected(isChecked);
    }
}
