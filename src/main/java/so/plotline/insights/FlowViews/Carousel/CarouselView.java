/*
 * RelativeLayout holding a ViewPager2 carousel of pre-built page views, with optional dot
 * indicators, auto-scroll, peeking neighbour pages and infinite looping. With infiniteScroll, the
 * adapter list gets a copy of the last page in front and a copy of the first page at the end. When
 * the pager settles on a copy, it jumps without animation to the real page, and toRealPosition
 * maps adapter positions back to dot indexes. The page callback restyles the dots, guarded by
 * pageChanging, and restarts the auto-scroll timer held in handler and autoScrollTask. The timer
 * is cancelled on detach and scheduled again on attach.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.IndicatorLayout;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.CarouselConfig;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineGlobals.FlowActionListener;

public class CarouselView extends RelativeLayout {
    public final ViewPager2 pager;
    public final CarouselConfig config;
    public final FlowStep step;
    public final FlowActionListener listener;
    public final boolean closeOnTap;
    public final boolean looping;
    public IndicatorLayout indicatorContainer;
    public ImageView[] indicators;
    public Handler handler;
    public Runnable autoScrollTask;
    /**
     * A fixed id lets the indicator layout rules (ALIGN_BOTTOM, BELOW) refer to the pager.
     */
    public final int pagerId = 1001;
    /**
     * The count of real pages from the data, not counting the two looping copies.
     */
    public int pageCount = 0;
    /**
     * Set by onPageScrolled when a new position shows up and cleared by refreshIndicators. While
     * it is set, later scroll events are ignored.
     */
    public Boolean pageChanging = false;
    public final CarouselData data;

    public CarouselView(Context context,
                        CarouselData carouselData,
                        ArrayList<View> pageViews,
                        FlowStep step,
                        FlowActionListener listener,
                        boolean closeOnTap, boolean looping) {
        super(context);
        data = carouselData;
        config = carouselData.carouselConfig;
        pageCount = carouselData.children.size();
        this.step = step;
        this.listener = listener;
        this.closeOnTap = closeOnTap;
        this.looping = looping;
        setGravity(Gravity.CENTER);

        // When useContainer is set, the pager and dots go into an IndicatorLayout instead of
        // straight into this view.
        if (config.useContainer)
            indicatorContainer = new IndicatorLayout(context);

        pager = new ViewPager2(context);
        pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pager.setId(pagerId);

        // fitPagerHeightLater measures the same list the adapter shows, looping copies included.
        var adapterItems = withLoopingPages(pageViews);
        pager.setAdapter(new CarouselAdapter(adapterItems));
        if (carouselData.carouselConfig.fitHeight) {
            fitPagerHeightLater(adapterItems);
        }

        if (config.peekPages) {
            pager.setClipToPadding(false);
            pager.setClipChildren(false);
            // Keeping one page offscreen on each side, with clipping turned off, lets the
            // neighbouring pages show through the side padding.
            pager.setOffscreenPageLimit(1);

            try {
                pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener runs once because it removes itself. It then pads both
                        // sides so the centred page is pageWidthRatio of the pager width. For
                        // example, width 1000 px at ratio 0.8 gives (1000 - 800) / 2 = 100 px on
                        // each side.
                        getPager(CarouselView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int screenWidth = getPager(CarouselView.this).getWidth();
                        int padding = (screenWidth -
                                (int)(getConfig(CarouselView.this).pageWidthRatio * screenWidth)) / 2;
                        getPager(CarouselView.this).setPadding(
                                padding, 0, padding, 0);
                    }
                });
            } catch (Exception e) {
                DebugHelper.logException(e);
            }

            pager.setPageTransformer(new MarginPageTransformer(
                    (int)DimensUtils.dpToPx(config.pageMargin)));
        }

        // With looping pages, adapter index 0 is the copy of the last page, so real page i sits at
        // i + 1. An initialIndex of 0 starts at adapter position 1.
        pager.setCurrentItem((config.infiniteScroll) ? config.initialIndex + 1 : config.initialIndex, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Tracks the adapter position this callback last handled, starting from the position
            // set just above.
            private int currentPage = (config.infiniteScroll) ? config.initialIndex + 1 : config.initialIndex;

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

                try {
                    // The jump happens only once scrolling is idle, so the swap to the real page
                    // is not seen in the middle of an animation.
                    if (getConfig(CarouselView.this).infiniteScroll && state == ViewPager2.SCROLL_STATE_IDLE) {
                        final int oldPage = getPager(CarouselView.this).getCurrentItem();
                        final int lastRealPage = getPageCount(CarouselView.this);

                        // jump from a duplicated edge page to the real page it mirrors
                        if (oldPage == lastRealPage + 1) {
                            getPager(CarouselView.this).setCurrentItem(1, false);
                            currentPage = 1;

                            if (getConfig(CarouselView.this).showIndicators)
                                refreshIndicatorsOf(CarouselView.this, 0, lastRealPage - 1, context);

                        } else if (oldPage == 0) {
                            getPager(CarouselView.this).setCurrentItem(lastRealPage, false);
                            currentPage = lastRealPage;

                            if (getConfig(CarouselView.this).showIndicators)
                                refreshIndicatorsOf(CarouselView.this, lastRealPage - 1, 0, context);
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scroll events fire many times. Work happens only when the position differs from
                // the last one handled and no change is in progress.
                if (position == currentPage || isPageChanging(CarouselView.this))
                    return;

                // All pending posts on the handler, the auto-scroll included, are dropped while
                // the pager moves. refreshAutoScroll below posts it again.
                if (getHandler(CarouselView.this) != null)
                    getHandler(CarouselView.this).removeCallbacksAndMessages(null);

                setPageChanging(CarouselView.this, true);

                int oldIndicatorPos = currentPage;
                int newIndicatorPos = position;

                if (getConfig(CarouselView.this).showIndicators) {
                    if (getConfig(CarouselView.this).infiniteScroll) {
                        // Adapter positions include the looping copies, so both positions are
                        // mapped to dot indexes before restyling.
                        oldIndicatorPos = toRealPositionOf(CarouselView.this, oldIndicatorPos);
                        newIndicatorPos = toRealPositionOf(CarouselView.this, newIndicatorPos);
                    }

                    refreshIndicatorsOf(CarouselView.this, newIndicatorPos, oldIndicatorPos, context);
                }

                currentPage = position;

                refreshAutoScroll(CarouselView.this);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // restart the auto-scroll timer
                refreshAutoScroll(CarouselView.this);
            }
        });

        if (indicatorContainer != null) {
            indicatorContainer.addView(pager);
            addView(indicatorContainer);
        } else
            addView(pager);

        if (config.showIndicators)
            buildIndicators(context);

        // Scheduled here and again in onAttachedToWindow; the second call replaces the first
        // pending task.
        if (config.autoScroll)
            scheduleAutoScroll();
    }

    /**
     * Copies the list only when looping, giving [new view of last element, inPages..., new view of
     * first element]. Fresh views are built because one view can have only one parent.
     * data.children must not be empty on this path.
     */
    public final ArrayList<View> withLoopingPages(ArrayList<View> inPages) {
        if (!config.infiniteScroll)
            return inPages;

        ArrayList<View> loopingPages = new ArrayList<>();

        CarouselData firstElement = data.children.get(0);
        CarouselData lastElement = data.children.get(data.children.size() - 1);

        // build a fresh view for the last and first elements
        View endPage = FlowViewFactory.buildElement(
                getContext(), lastElement, step, listener, closeOnTap, looping);
        View startPage = FlowViewFactory.buildElement(
                getContext(), firstElement, step, listener, closeOnTap, looping);

        loopingPages.add(endPage);
        loopingPages.addAll(inPages);
        loopingPages.add(startPage);

        return loopingPages;
    }

    /**
     * Maps an adapter position to a real page: 0 to pageCount - 1, pageCount + 1 to 0, and
     * anything else to pos - 1. With 3 pages, 0 maps to 2, 4 maps to 0 and 2 maps to 1.
     */
    public final int toRealPosition(int pos) {
        if (!config.infiniteScroll)
            return pos;

        if (pos == 0)
            return pageCount - 1;
        else if (pos == pageCount + 1)
            return 0;
        else
            return pos - 1;
    }

    public final void buildIndicators(Context context) {
        // With no pages or an initialIndex out of range, no dots are built. indicators stays null,
        // so styleIndicator does nothing.
        if (pageCount == 0 || context == null || config.initialIndex >= pageCount)
            return;

        LinearLayout indicatorContainer = new LinearLayout(context);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The dots overlay the pager's bottom edge, or sit below the pager when data.height is not
        // -1 and this view is shorter than the max-height cap, or else sit at the bottom of this
        // layout.
        if (config.indicatorsOverlay)
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, pagerId);
        else if (data.height != -1 && getHeight() < FlowViewFactory.capToMaxHeight(context, 0f))
            layoutParams.addRule(RelativeLayout.BELOW, pagerId);
        else
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        indicatorContainer.setLayoutParams(layoutParams);
        indicatorContainer.setPadding(0, (int) DimensUtils.dpToPx(config.indicatorPaddingTop), 0, (int) DimensUtils.dpToPx(config.indicatorPaddingBottom));
        indicatorContainer.setGravity(Gravity.CENTER);

        // One dot per real page; the looping copies get none.
        indicators = new ImageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            indicators[i] = new ImageView(context);

            LinearLayout.LayoutParams llp =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            indicators[i].setLayoutParams(llp);

            if (i == config.initialIndex)
                styleIndicator(i, config.activeIndicatorSize, context, config.activeIndicatorColor);
            else
                styleIndicator(i, config.inactiveIndicatorSize, context, config.inactiveIndicatorColor);

            final int i_ = i;
            indicators[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // keep indicator and page in sync
                    int pos = (config.infiniteScroll) ? i_ + 1 : i_;
                    getPager(CarouselView.this).setCurrentItem(pos, true);
                }
            });

            indicatorContainer.addView(indicators[i]);
        }


        if (this.indicatorContainer != null)
            this.indicatorContainer.addView(indicatorContainer);
        else
            addView(indicatorContainer);
    }

    /**
     * Without looping, the modulo wraps the last page back to the first: with 3 pages, 2 + 1 = 3
     * becomes 0. With looping, the pager moves onto the end copy and the idle handler jumps it
     * back.
     */
    private void advancePage() {
        int newPos = pager.getCurrentItem() + 1;
        if (!config.infiniteScroll)
            newPos = newPos % pageCount;

        pager.setCurrentItem(newPos, true);
    }

    public final void refreshIndicators(int newItemPos, int oldItemPos, Context context) {
        if (context == null || newItemPos >= pageCount)
            return;

        styleIndicator(newItemPos, config.activeIndicatorSize, context, config.activeIndicatorColor);
        // inactive size for resetting old
        styleIndicator(oldItemPos, config.inactiveIndicatorSize, context, config.inactiveIndicatorColor);
        // Clearing the flag lets onPageScrolled react to the next page change.
        pageChanging = false;
    }

    // refresh width and color of an indicator based on state
    public final void styleIndicator(int pos, int size, Context context, String color) {
        if (indicators == null)
            return;

        if (StyleConfig.isHexColor(color))
            indicators[pos].setImageDrawable(
                    StyleConfig.createTintedDrawable(
                            context,
                            R.drawable.plotline_carousel_indicator,
                            Color.parseColor(color)
                    )
            );
        else
            indicators[pos].setImageDrawable(
                    ResourcesCompat.getDrawable(
                            context.getResources(), R.drawable.plotline_carousel_indicator, context.getTheme()
                    )
            );

        // The dp size is applied to both sides, so each dot is square. The first dot gets no
        // leading gap, so spacing falls only between dots.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicators[pos].getLayoutParams();
        params.height = (int) DimensUtils.dpToPx((float) size);
        params.width = (int) DimensUtils.dpToPx((float) size);

        final int gap = (int) DimensUtils.dpToPx(config.indicatorSpacing);
        if (pos == 0)
            params.setMargins(0, 0, 0, 0);
        else
            params.setMargins(gap, 0, 0, 0);

        indicators[pos].setLayoutParams(params);
    }

    /**
     * Schedules auto advance of the carousel.
     * This method is entirely safe.
     */
    public final void scheduleAutoScroll() {
        try {
            // A zero or negative interval turns auto-scroll off. The config flag is checked here
            // as well, because the attach and page callbacks call this method whatever the flag
            // is.
            if (!config.autoScroll || config.autoScrollInterval <= 0)
                return;

            // The Handler is created on first use with the no-argument constructor, so it binds to
            // the looper of the thread making that first call.
            if (handler == null) {
                handler = new Handler();
            }

            // Only one advance is pending at a time. The old task is removed before the new one is
            // posted, so each call restarts the full interval.
            if (autoScrollTask != null) {
                handler.removeCallbacks(autoScrollTask);
            }

            autoScrollTask = () -> advanceAutoScroll(this);
            handler.postDelayed(autoScrollTask, config.autoScrollInterval);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes every pending callback so no advance runs while detached; onAttachedToWindow
        // schedules it again.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Measures each page at the pager's width with unbounded height and keeps the tallest. With
     * peekPages that height is scaled by pageWidthRatio, so a tallest page of 500 px at ratio 0.8
     * gives 400 px. A result of 0 leaves the layout params unchanged.
     */
    private void fitPagerHeight(ArrayList<View> views) {
        int height = 0;
        for (View view : views) {
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            height = Integer.max(height, view.getMeasuredHeight());
        }

        if (height > 0) {
            var params = pager.getLayoutParams();
            params.height = height;

            if (config.peekPages)
                params.height = (int) (config.pageWidthRatio * height);

            pager.setLayoutParams(params);
            pager.requestLayout();
        }
    }

    public final void fitPagerHeightLater(ArrayList<View> views) {
        if (views == null || views.isEmpty())
            return;
        
        try {
            // Posted so it runs after the pager has been laid out and getWidth() returns its real
            // width.
            pager.post(() -> fitPagerHeightFor(this, views));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // static helpers used by the callbacks
    private static void fitPagerHeightFor(CarouselView self, ArrayList<View> views) {
        self.fitPagerHeight(views);
    }

    private static void advanceAutoScroll(CarouselView self) {
        self.advancePage();
    }

    private static void refreshAutoScroll(CarouselView self) {
        self.scheduleAutoScroll();
    }

    private static Boolean setPageChanging(CarouselView self, Boolean newValue) {
        self.pageChanging = newValue;
        return newValue;
    }

    private static void refreshIndicatorsOf(CarouselView self, int newItemPos, int oldItemPos, Context context) {
        self.refreshIndicators(newItemPos, oldItemPos, context);
    }

    private static int toRealPositionOf(CarouselView self, int pos) {
        return self.toRealPosition(pos);
    }

    private static ViewPager2 getPager(CarouselView self) {
        return self.pager;
    }

    private static int getPageCount(CarouselView self) {
        return self.pageCount;
    }

    private static CarouselConfig getConfig(CarouselView self) {
        return self.config;
    }

    private static Handler getHandler(CarouselView self) {
        return self.handler;
    }

    private static Boolean isPageChanging(CarouselView self) {
        return self.pageChanging;
    }
}
