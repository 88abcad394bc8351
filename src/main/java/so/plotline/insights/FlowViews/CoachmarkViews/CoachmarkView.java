package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Draws one coachmark from its builder over the activity's window: the screen dimmed with the
 * overlay colour and alpha, the anchor's rect left clear with the corner radius and outlined in the
 * highlight colour (focus alpha), and the title and body below the anchor, or above it when the
 * anchor lies in the lower half. A tap is reported to the builder's listener as a close when the
 * coachmark is dismissible.
 */
public class CoachmarkView extends FrameLayout {
    public final CoachmarkBuilder builder;
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout texts;
    private final RectF anchor;
    private final Path dim = new Path();

    public CoachmarkView(Activity activity, CoachmarkBuilder builder) {
        super(activity);
        this.builder = builder;
        anchor = new RectF(builder.getAnchorRect());
        dim.setFillType(Path.FillType.EVEN_ODD);
        setWillNotDraw(false);
        Integer overlay = builder.getOverlayColor(activity);
        overlayPaint.setColor(overlay == null ? Color.BLACK : overlay);
        overlayPaint.setAlpha(Math.round(builder.overlayAlpha * 255));
        Integer highlight = builder.getHighlightColor(activity);
        highlightPaint.setColor(highlight == null ? Color.TRANSPARENT : highlight);
        if (highlight != null) highlightPaint.setAlpha(Math.round(builder.focusAlpha * 255));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(CoachmarkUtils.dpToPx(activity, 2));
        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        int padding = CoachmarkUtils.dpToPx(activity, 16);
        texts.setPadding(padding, padding, padding, padding);
        addText(builder.title, builder.getTitleSize(activity), builder.getTitleColor(activity), builder.titleTypeface);
        addText(builder.body, builder.getBodySize(activity), builder.getBodyColor(activity), builder.bodyTypeface);
        setOnClickListener(v -> {
            if (builder.dismissible && builder.listener != null) {
                builder.runAction(() -> builder.listener.onAction(builder.flowStep.id, null, null, null, null, true, true));
            }
        });
    }

    /** A title or body colour that is not set falls back to the text colour, then to white. */
    private void addText(CharSequence text, int sizePx, Integer color, Typeface typeface) {
        if (color == null) color = builder.getTextColor(getContext());
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        view.setTextColor(color == null ? Color.WHITE : color);
        if (typeface != null) view.setTypeface(typeface);
        texts.addView(view);
    }

    /** Adds the coachmark over the whole window, its texts on the roomier side of the anchor. */
    public void show() {
        ViewGroup root = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        Rect anchor = builder.getAnchorRect();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (anchor.centerY() < root.getHeight() / 2) {
            params.topMargin = anchor.bottom;
        } else {
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = root.getHeight() - anchor.top;
        }
        addView(texts, params);
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    /** The dimmed area: the whole view less the anchor's rounded rect, rebuilt only when the size changes. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        dim.reset();
        dim.addRect(0, 0, w, h, Path.Direction.CW);
        dim.addRoundRect(anchor, builder.cornerRadius, builder.cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(dim, overlayPaint);
        canvas.drawRoundRect(anchor, builder.cornerRadius, builder.cornerRadius, highlightPaint);
    }
}
