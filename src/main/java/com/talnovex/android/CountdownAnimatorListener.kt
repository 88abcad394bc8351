/*
 * Handles the end of the incoming-call countdown animation: it clears the progress bar and closes
 * the activity with a fade-out unless the call was accepted; start, cancel and repeat events are
 * ignored.
 */
package com.talnovex.android

import android.animation.Animator
import android.widget.ProgressBar

/**
 * Animation listener for auto-dismiss countdown timer
 */
class CountdownAnimatorListener(
    private val progressBar: ProgressBar,
    private val activity: IncomingCallActivity
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // Reset progress
        progressBar.progress = 0

        // Only auto-dismiss if call was NOT accepted (timer expired without user action)
        if (!activity.isCallAccepted) {
            AstroLog.d("IncomingCallActivity", "⏰ Countdown timer finished - Auto dismissing activity")
            activity.finish()
            // Called right after finish() so the closing activity fades out instead of using the
            // default transition.
            activity.overridePendingTransition(R.anim.no_animation, R.anim.fade_out)
        } else {
            AstroLog.d("IncomingCallActivity", "⏰ Countdown timer finished but call was accepted - NOT dismissing")
        }
    }

    /**
     * Under the Animator contract, cancel() is followed by onAnimationEnd, so a cancelled
     * countdown still resets progress and checks for dismissal.
     */
    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
