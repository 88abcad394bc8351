/*
 * Tests each flow presenter: modal, bottom sheet, full page, coachmark, badge, carousel, grid,
 * reward and video. Each test builds a FlowStep from JSON, creates the presenter, runs the main
 * looper's queued work, then searches the view tree for the texts it expects. One shared listener
 * records every action report as a seven-value array in `actions`, in call order. Tests check
 * those arrays by index to see which taps, cancels and automatic reports reached the flow and with
 * which values.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.BadgeView.BadgeFlowView;
import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetFlowDialog;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialog;
import so.plotline.insights.FlowViews.ModalView.FlowModalDialog;
import so.plotline.insights.Helpers.RewardCallbackRegistry;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineGlobals;

/** Each presenter shows a step built from its JSON; taps and cancels reach the flow's listener. */
@RunWith(RobolectricTestRunner.class)
public class FlowPresentersTest {
    /**
     * Replaced in setUp before every test, so each test adds views and dialogs to a fresh
     * activity.
     */
    private Activity activity;
    /**
     * Each entry holds the listener's arguments in parameter order: stepId, actionId, type, value,
     * platform, track, finish. Index 0 is the first report. JUnit makes a new test instance per
     * test, so the list starts empty in every test.
     */
    private final List<Object[]> actions = new ArrayList<>();
    /**
     * Only appends; it never answers back, so presenters see no reaction to their reports.
     */
    private final PlotlineGlobals.FlowActionListener listener =
            (stepId, actionId, type, value, platform, track, finish) ->
                    actions.add(new Object[]{stepId, actionId, type, value, platform, track, finish});

    /**
     * A container holding a templated text and a button. The button's action fields (id, type,
     * value, platform, track, finish) come back one-to-one as the last six values of the
     * listener's tuple when the button is clicked. It uses single quotes like every JSON here and
     * only becomes valid JSON through step().
     */
    private static final String TEXT_AND_BUTTON = "{'type':'CONTAINER','children':["
            + "{'type':'TEXT','content':'Hello {{name}}'},"
            + "{'type':'BUTTON','content':'Go','action':{'id':'b1','type':'REDIRECT','value':'https://example.org',"
            + "'platform':'ANDROID','track':true,'finish':true}}]}";

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs have a live
        // window to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static FlowStep step(String json) throws Exception {
        // Every single quote becomes a double quote, so the JSON literals need no escaping. As a
        // result, no content in these tests can hold a literal apostrophe.
        return new FlowStep(new JSONObject(json.replace('\'', '"')));
    }

    private static void idle() {
        // Runs all tasks queued on the main looper, so posted work such as showing a dialog,
        // layout and delivered callbacks has finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that checks a view before its children and returns the first match. A
     * null text matches any view of the type. Otherwise the view must be a TextView whose text
     * equals the argument exactly, so an unfilled "Hello {{name}}" never matches "Hello Ann".
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Button extends TextView, so asking for a TextView with text "Go" returns the button
        // itself.
        if (type.isInstance(root) && (text == null || (root instanceof TextView && text.equals(((TextView) root).getText().toString())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        // Null means nothing in the subtree matched. Tests use this to prove a text is absent.
        return null;
    }

    /**
     * A modal fills placeholders from the step's variables. A button tap reports the full action,
     * and a cancel reports a bare finishing entry.
     */
    @Test
    public void modalShowsStepTextsAndReportsButtonAndCancel() throws Exception {
        FlowStep step = step("{'id':'s1','type':'MODAL','variables':{'name':'Ann'},"
                + "'properties':{'style':{'backgroundColor':'#FFFFFF','cornerRadius':12}},'element':" + TEXT_AND_BUTTON + "}");
        FlowModalDialog dialog = FlowModalDialog.create(activity, step, listener);
        dialog.show();
        idle();
        View root = dialog.getWindow().getDecorView();
        // Passes only if {{name}} was replaced with the value under variables.name.
        assertNotNull("placeholder filled from the step's variables", find(root, TextView.class, "Hello Ann"));

        find(root, TextView.class, "Go").performClick();
        // The click passes on every field of the button's action, with track and finish both true
        // as written in the JSON.
        assertArrayEquals(new Object[]{"s1", "b1", "REDIRECT", "https://example.org", "ANDROID", true, true}, actions.get(0));

        dialog.cancel();
        idle();
        // A cancel is the second report: all action fields are null, track is false and finish is
        // true.
        assertArrayEquals(new Object[]{"s1", null, null, null, null, false, true}, actions.get(1));
    }

    @Test
    public void stepThatCannotBeBuiltGivesNoDialog() throws Exception {
        // A TEXT without content cannot be shown, so its container and the step are dropped.
        FlowStep step = step("{'id':'s0','type':'MODAL','element':{'type':'CONTAINER','children':[{'type':'TEXT'}]}}");
        // One TEXT without content makes the whole step unbuildable, and create returns null
        // instead of a dialog.
        assertNull(FlowModalDialog.create(activity, step, listener));
    }

    @Test
    public void bottomSheetExpandsAndIgnoresBackWhenNotDismissable() throws Exception {
        // A dismissBehaviour of -1 is the value under test for a sheet that back presses must not
        // close.
        FlowStep step = step("{'id':'s2','type':'BOTTOMSHEET','dismissBehaviour':-1,"
                + "'properties':{'style':{'backgroundColor':'#EEEEEE','cornerRadius':16}},'element':" + TEXT_AND_BUTTON + "}");
        BottomSheetFlowDialog sheet = BottomSheetFlowDialog.create(activity, step, listener);
        sheet.show();
        idle();
        // The sheet is fully expanded after show, not collapsed or half open.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getBehavior().getState());
        assertNotNull(find(sheet.getWindow().getDecorView(), TextView.class, "Go"));

        // Back press on a non-dismissable sheet: it stays showing and nothing is reported to the
        // flow.
        sheet.onBackPressed();
        idle();
        assertTrue(sheet.isShowing());
        assertTrue(actions.isEmpty());
    }

    @Test
    public void fullPageShowsPrimaryItemAndItsCloseButtonEndsTheStep() throws Exception {
        FlowStep step = step("{'id':'s3','type':'FULLPAGE','element':{'type':'CONTAINER',"
                + "'closeButton':{'icon':'file:///android_asset/close.png','alignment':'END','size':24},"
                + "'style':{'backgroundColor':'#102030'},'children':[" + TEXT_AND_BUTTON + "]}}");
        // The static show builds the dialog, and the test still calls show() on the result before
        // reading its window.
        FullPageDialog page = FullPageDialog.show(activity, step, listener);
        page.show();
        idle();
        assertNotNull(find(page.getWindow().getDecorView(), TextView.class, "Go"));

        // The close button is taken as the last child of contentContainer, so this depends on it
        // being added after the content.
        View close = page.contentContainer.getChildAt(page.contentContainer.getChildCount() - 1);
        close.performClick();
        // Unlike a cancel, the close button reports track true together with finish true.
        assertArrayEquals(new Object[]{"s3", null, null, null, null, true, true}, actions.get(0));
    }

    @Test
    public void roundedStepsWithoutABackgroundColourStillShowTheirContent() throws Exception {
        // A corner radius with no backgroundColor, shared by the modal and bottom-sheet steps. The
        // full page step gets the same radius inside its element style.
        String rounded = "'properties':{'style':{'cornerRadius':12}},'element':" + TEXT_AND_BUTTON + "}";
        FlowModalDialog modal = FlowModalDialog.create(activity, step("{'id':'r1','type':'MODAL'," + rounded), listener);
        modal.show();
        BottomSheetFlowDialog sheet = BottomSheetFlowDialog.create(activity, step("{'id':'r2','type':'BOTTOMSHEET'," + rounded), listener);
        sheet.show();
        FullPageDialog page = FullPageDialog.show(activity, step("{'id':'r3','type':'FULLPAGE','element':{'type':'CONTAINER',"
                + "'style':{'cornerRadius':12},'children':[" + TEXT_AND_BUTTON + "]}}"), listener);
        page.show();
        idle();
        // All three presenters must still render the button text when no background colour is
        // given.
        for (Dialog dialog : new Dialog[]{modal, sheet, page}) {
            assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "Go"));
        }
    }

    @Test
    public void coachmarkIsBuiltAtItsAnchorFromTheStep() throws Exception {
        // The anchor is made the whole content view at 200 by 100, so its screen width is known
        // for the rect check.
        Button anchor = new Button(activity);
        activity.setContentView(anchor, new ViewGroup.LayoutParams(200, 100));
        idle();
        FlowStep step = step("{'id':'s4','type':'COACHMARK','element':{'type':'CONTAINER',"
                + "'style':{'backgroundColor':'#80000000','highlightColor':'#FFFF00'},'children':["
                + "{'type':'TEXT','content':'Tip','style':{'textColor':'#FFFFFF','textSize':22}},"
                + "{'type':'TEXT','content':'Tap here','style':{'textColor':'#EEEEEE'}}]}}");
        anchor.setTag("promo_button");
        // The step's element is found on the page the way the SDK finds it.
        View found = PlotlineInternal.getInstance().getPositionCallback().getView(activity, "", "promo_button", null);
        assertEquals(anchor, found);
        Rect rect = new Rect();
        // The screen rect is rounded into an integer Rect, which the coachmark takes as its
        // anchor.
        DimensUtils.getScreenRect(found).round(rect);
        assertEquals(200, rect.width());

        // bindFlowStep takes the first TEXT child as the title and the second as the body, and the
        // title's textSize of 22 becomes titleSize.
        CoachmarkBuilder coachmark = CoachmarkBuilder.create(rect, null, null).setListener(listener).bindFlowStep(step, activity);

        // Compared through a copy by value, so the anchor rect must equal the one passed to
        // create.
        assertEquals(new Rect(rect), coachmark.getAnchorRect());
        assertEquals("Tip", coachmark.title.toString());
        assertEquals("Tap here", coachmark.body.toString());
        assertEquals(22f, coachmark.titleSize, 0);
        // The overlay keeps the alpha from '#80000000'. The highlight '#FFFF00' equals
        // Color.YELLOW.
        assertEquals(Integer.valueOf(Color.parseColor("#80000000")), coachmark.getOverlayColor(activity));
        assertEquals(Integer.valueOf(Color.YELLOW), coachmark.getHighlightColor(activity));
    }

    @Test
    public void badgeIsAttachedToItsAnchorAndReportsAtOnceWithZeroDismiss() throws Exception {
        FrameLayout frame = new FrameLayout(activity);
        View anchor = new View(activity);
        frame.addView(anchor, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(frame);
        // A dismissBehaviour of 0 is the case where showing the badge also reports the step as
        // finished.
        FlowStep step = step("{'id':'s5','type':'BADGE','dismissBehaviour':0,"
                + "'properties':{'number':'7','horizontalOffset':4,'style':{'backgroundColor':'#FF0000','textColor':'#FFFFFF'}}}");
        BadgeFlowView badge = new BadgeFlowView(activity, anchor, step, listener);

        badge.show();
        idle();
        assertTrue(badge.isShowing());
        assertEquals(7, badge.badgeDrawable.getNumber());
        assertEquals(Color.RED, badge.badgeDrawable.getBackgroundColor());
        // Showing the badge is enough for a report: null action fields, track false, finish true.
        assertArrayEquals(new Object[]{"s5", null, null, null, null, false, true}, actions.get(0));

        badge.dismiss();
        idle();
        assertFalse(badge.isShowing());

        // A number of '99+' is not a plain integer. The badge still shows, but its drawable has no
        // number set.
        BadgeFlowView capped = new BadgeFlowView(activity, anchor, step("{'id':'s5b','type':'BADGE','properties':{'number':'99+'}}"), listener);
        capped.show();
        idle();
        assertTrue(capped.isShowing());
        assertFalse(capped.badgeDrawable.hasNumber());
    }

    /**
     * With infiniteScroll the pager gets a copy of the last page before the first and of the first
     * after the last. For three pages the adapter holds Three, One, Two, Three, One.
     */
    @Test
    public void carouselPagesLoopAndIndicatorsSelectPages() throws Exception {
        FlowStep step = step("{'id':'s6','type':'MODAL','element':{'type':'CAROUSEL',"
                + "'carouselConfig':{'infiniteScroll':true,'showIndicators':true},'children':["
                + "{'type':'TEXT','content':'One'},{'type':'TEXT','content':'Two'},{'type':'TEXT','content':'Three'}]}}");
        CarouselView carousel = (CarouselView) FlowViewFactory.createStepView(activity, step, listener);
        activity.setContentView(carousel);
        idle();

        // Looping adds a copy of the last page before the first and of the first after the last.
        assertEquals(5, carousel.pager.getAdapter().getItemCount());
        // Position 1 is the first real page, One, past the leading copy.
        assertEquals(1, carousel.pager.getCurrentItem());
        // One indicator per real page, not per adapter item.
        assertEquals(3, carousel.indicators.length);

        carousel.indicators[2].performClick();
        idle();
        // Indicator i selects adapter position i + 1, so indicator 2 (page Three) moves to
        // position 3.
        assertEquals(3, carousel.pager.getCurrentItem());
    }

    @Test
    public void gridFillsRowsOfItsColumnCount() throws Exception {
        StringBuilder cells = new StringBuilder();
        // Builds seven comma-separated TEXT cells with contents c1 to c7.
        for (int i = 1; i <= 7; i++) cells.append(i > 1 ? "," : "").append("{'type':'TEXT','content':'c").append(i).append("'}");
        FlowStep step = step("{'id':'s9','type':'MODAL','element':{'type':'GRID','grid':{'columns':3},'children':[" + cells + "]}}");
        ViewGroup card = (ViewGroup) FlowViewFactory.createStepView(activity, step, listener);
        ViewGroup grid = (ViewGroup) card.getChildAt(0);
        // Seven cells in 3 columns make ceil(7 / 3) = 3 rows. The step view is a card whose first
        // child is the grid.
        assertEquals(3, grid.getChildCount());
        // The last row holds the single leftover cell, c7.
        assertEquals(1, ((ViewGroup) grid.getChildAt(2)).getChildCount());
        assertNotNull(find(grid.getChildAt(2), TextView.class, "c7"));
    }

    /**
     * A REWARD shows its first child until a reward callback fires for its variant key, then shows
     * the second child instead.
     */
    @Test
    public void rewardShowsItsFallbackUntilTheRewardArrives() throws Exception {
        FlowStep step = step("{'id':'s8','type':'MODAL','element':{'type':'REWARD','width':120,'height':40,'variant':{'key':'coins'},"
                + "'children':[{'type':'TEXT','content':'Locked'},{'type':'TEXT','content':'You won 50 coins'}]}}");
        FlowVariantView reward = (FlowVariantView) FlowViewFactory.createStepView(activity, step, listener);
        activity.setContentView(reward);
        idle();
        assertNotNull(find(reward, TextView.class, "Locked"));

        // Fires the registry callback under 'coins', the key in the element's variant.
        RewardCallbackRegistry.getInstance().invokeCallback("coins");
        idle();
        assertNotNull(find(reward, TextView.class, "You won 50 coins"));
        // The fallback text must be gone after the swap, not just covered.
        assertNull(find(reward, TextView.class, "Locked"));
    }

    /**
     * A video element gets a player even with autoplay off, and its mute button reports without
     * ending the flow.
     */
    @Test
    public void videoStepGetsAPlayerAndReportsMute() throws Exception {
        FlowStep step = step("{'id':'s7','type':'MODAL','element':{'type':'VIDEO','content':'http://127.0.0.1:9/v.m3u8',"
                + "'videoSettings':{'autoplay':false,'muteIcon':'file:///m.png','unmuteIcon':'file:///u.png','showVolumeButtons':true}}}");
        FlowVideoView video = (FlowVideoView) FlowViewFactory.createStepView(activity, step, listener);
        // The player exists right after creation, before any view is attached.
        assertNotNull(video.videoView.getExoPlayer());

        video.muteButton.performClick();
        // The mute tap reports MUTE as both actionId and type, platform ANDROID, track false and
        // finish false, so the step stays open.
        assertArrayEquals(new Object[]{"s7", "MUTE", "MUTE", null, "ANDROID", false, false}, actions.get(0));
        // Releases the player this test created, so it does not outlive the test.
        video.videoView.getExoPlayer().release();
    }
}
