/*
 * Handles touches on a story page by passing every event to a GestureDetector. A tap on the right
 * half of the media goes to the next page and a tap on the left half to the previous one. A
 * horizontal fling changes flow, a downward fling closes the stories and an upward fling runs the
 * item's action. A long press pauses the story and any video until the finger lifts.
 */
package so.plotline.insights.FlowViews.Stories;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class StoryTouchListener implements View.OnTouchListener {
    private final StoryFragment storyFragment;
    private final String mediaType;

    private GestureDetector gestureDetector;

    public StoryTouchListener(StoryFragment fragment, String mediaType) {
        storyFragment = fragment;
        this.mediaType = mediaType;
        gestureDetector = new GestureDetector(storyFragment.getContext(), new StoryGestureListener());
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        // GestureDetector has no callback for the end of a long press, so the release is caught
        // here to resume the story and the video and to clear the flag.
        if (event.getAction() == MotionEvent.ACTION_UP && storyFragment.isLongPressed()) {
            StoryNavigator parent = storyFragment.getNavigator();
            parent.resumeStory();
            if(mediaType != null && mediaType.equals("VIDEO")) {
                storyFragment.videoPlayer.resumePlayback();
            }
            storyFragment.setLongPressed(false);
        }
        // Returning true for every event keeps this view receiving the rest of each gesture.
        return true;
    }

    private void onNextFlow() {
        StoryNavigator parent = storyFragment.getNavigator();
        parent.nextFlow();
    }

    private void onPreviousFlow() {
        StoryNavigator parent = storyFragment.getNavigator();
        parent.previousFlow();
    }

    private void onAction() {
        StoryNavigator parent = storyFragment.getNavigator();
        parent.executeAction();
    }

    private void onClose() {
        StoryNavigator parent = storyFragment.getNavigator();
        parent.closeStory();
    }

    private void handleTap(MotionEvent event) {
        // The media view's width sets the midpoint. With a width of 1080, a tap at x 700 goes
        // forward and a tap at x 540 goes back, since 540 is not greater than 540. For other media
        // types the width is 0, so any tap at x > 0 goes forward.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float screenWidth = 0;
            if(mediaType != null && mediaType.equals("IMAGE")) {
                screenWidth = storyFragment.imageView.getWidth();
            } else if(mediaType != null && mediaType.equals("VIDEO")) {
                screenWidth = storyFragment.videoView.getWidth();
            }
            float touchX = event.getX();
            StoryNavigator parent = storyFragment.getNavigator();
            if (touchX > screenWidth / 2f) {
                parent.nextPage();
            } else {
                parent.previousPage();
            }
        }
    }

    private class StoryGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distances are in pixels and speeds in pixels per second, as MotionEvent and
         * GestureDetector report them.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            storyFragment.setLongPressed(true);
            if(mediaType != null && mediaType.equals("VIDEO")) {
                storyFragment.videoPlayer.pausePlayback();
            }
            StoryNavigator parent = storyFragment.getNavigator();
            parent.pauseStory();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    onPreviousFlow();
                } else {
                    onNextFlow();
                }
                return true;
            }
            if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) {
                    onClose();
                } else {
                    onAction();
                }
                return true;
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            handleTap(e);
            // The superclass returns false here, so the tap is handled but not reported as
            // consumed.
            return super.onSingleTapUp(e);
        }
    }
}
