/*
 * Adds press feedback to a view: on touch down it shrinks to pressedScale and dims to 0.72 alpha
 * over 90 ms, with an optional haptic tick, and on release or cancel it springs back with an
 * overshoot over 190 ms.
 */
package ru.altavio.vpn.core

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

private fun View.pressFeedback(pressedScale: Float = 0.97f, haptic: Boolean = false) {
    setOnTouchListener { v, e ->
        if (!v.isClickable) return@setOnTouchListener false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (haptic) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                v.animate().cancel()
                v.animate().scaleX(pressedScale).scaleY(pressedScale).alpha(0.72f)
                    .setDuration(90).setInterpolator(DecelerateInterpolator()).start()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.animate().cancel()
                v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(190)
                    .setInterpolator(OvershootInterpolator(2.2f)).start()
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        false
    }
}
