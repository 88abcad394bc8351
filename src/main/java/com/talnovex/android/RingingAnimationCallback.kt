/*
 * Loops the ringing icon by restarting its animated vector drawable each time it finishes, only
 * while the button is visible.
 */
package com.talnovex.android

import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageButton

/**
 * Animation Callback to loop the ringing icon
 */
class RingingAnimationCallback(
    private val ringingBelowCTA: ImageButton?
) : Animatable2.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {
        if (drawable is AnimatedVectorDrawable) {
            val animatedDrawable = drawable
            // Once the button is hidden or null, no restart happens and the loop stops after the
            // current cycle.
            if (ringingBelowCTA != null && ringingBelowCTA.visibility == View.VISIBLE) {
                animatedDrawable.start()
            }
        }
    }
}
