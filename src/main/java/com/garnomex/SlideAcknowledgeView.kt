/*
 * Implements a slide-to-confirm control in which the finger drags a thumb child along the track,
 * fading the track text and blending the thumb tint as it goes. Passing three quarters of the
 * travel locks the control in a confirmed state and calls onAcknowledgedListener. onFinishInflate
 * binds the child views before reset() sets the starting state, and onLayout sets the travel
 * distance that both the drag and the snap-back animation scale progress by. Once confirmed,
 * touches are ignored until reset() runs again.
 */
package com.garnomex

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

class SlideAcknowledgeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var trackTextView: TextView
    private lateinit var thumbView: View
    /**
     * Set by confirmAcknowledge and cleared only by reset; while true, onTouchEvent declines every
     * event.
     */
    private var isConfirmed = false
    /**
     * Finger x minus the thumb offset at ACTION_DOWN; every move is measured from here.
     */
    private var initialX = 0f
    private var maxSlideDistance = 0f
    private val argbEvaluator = ArgbEvaluator()
    /**
     * Kept so a new touch or reset can cancel a snap-back that is still running.
     */
    private var snapBackAnimator: ValueAnimator? = null
    var onAcknowledgedListener: (() -> Unit)? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        trackTextView = findViewById(R.id.slide_track_text)
        thumbView = findViewById(R.id.slide_thumb)
        reset()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Travel the thumb can cover: a 300 px track with a 60 px thumb gives 240, so confirmation
        // fires at 180.
        maxSlideDistance = (width - thumbView.width).toFloat()
    }

    /**
     * Returning true keeps the child views, the thumb included, from ever receiving touches, so
     * every gesture reaches onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true // intercept all touches for this view
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false once confirmed means this view takes no further part in the gesture, so
        // the thumb stays at the end until reset().
        if (isConfirmed) return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a snap-back still running, so it cannot fight this drag
                snapBackAnimator?.cancel()
                // Keeps the grab offset wherever the touch lands, so the thumb moves only as far as
                // the finger does. With the thumb at 0 and a touch at x=30, a move to x=130 gives dx=100.
                initialX = event.x - thumbView.translationX
                // Disable parent scrolling
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Clamped so the thumb stays on the track even when the finger leaves it.
                val dx = (event.x - initialX).coerceIn(0f, maxSlideDistance)
                thumbView.translationX = dx

                // The guard covers a travel of 0. The 1.2 factor below makes the text vanish at
                // about 83% progress; at 0.5 its alpha is 0.4.
                val progress = if (maxSlideDistance > 0f) dx / maxSlideDistance else 0f

                // Fade track text
                trackTextView.alpha = 1f - (progress * 1.2f).coerceAtMost(1f)

                // Color transition red → green
                val color = argbEvaluator.evaluate(
                    progress, Color.parseColor("#FF3B30"), Color.parseColor("#30D158")
                ) as Int
                thumbView.backgroundTintList = ColorStateList.valueOf(color)

                // Check threshold (75%)
                if (progress >= 0.75f && !isConfirmed) {
                    // Runs at most once per drag, because it sets isConfirmed and later events
                    // then return early.
                    confirmAcknowledge()
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!isConfirmed) {
                    // A release short of the threshold animates the thumb home rather than jumping
                    // it there.
                    snapBack()
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun confirmAcknowledge() {
        // Set first, so that any further events in this gesture return early instead of confirming
        // again.
        isConfirmed = true
        performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM)

        // Move thumb to full right
        thumbView.translationX = maxSlideDistance
        thumbView.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#30D158"))

        // Change chevron to checkmark
        findViewById<TextView>(R.id.slide_thumb_icon)?.text = "✓"
        trackTextView.text = "✓ ACKNOWLEDGED"
        trackTextView.alpha = 1f
        trackTextView.setTextColor(Color.parseColor("#30D158"))

        // Update track background to green tint
        setBackgroundResource(R.drawable.bg_slide_track_confirmed)

        // The listener runs last, after all confirmed visuals are applied.
        onAcknowledgedListener?.invoke()
    }

    private fun snapBack() {
        val currentX = thumbView.translationX
        // Animates from wherever the thumb was released; each frame recomputes progress, and here
        // the text alpha follows it linearly.
        snapBackAnimator = ValueAnimator.ofFloat(currentX, 0f).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                val value = anim.animatedValue as Float
                thumbView.translationX = value
                val progress = if (maxSlideDistance > 0f) value / maxSlideDistance else 0f
                trackTextView.alpha = 1f - progress
                val color = argbEvaluator.evaluate(
                    progress, Color.parseColor("#FF3B30"), Color.parseColor("#30D158")
                ) as Int
                thumbView.backgroundTintList = ColorStateList.valueOf(color)
            }
            start()
        }
        // The icon is restored straight away, not when the animation ends.
        findViewById<TextView>(R.id.slide_thumb_icon)?.text = "›"
    }

    /**
     * Public so callers can rearm the control; onFinishInflate also calls it, and it depends on
     * the lateinit views being bound first.
     */
    fun reset() {
        snapBackAnimator?.cancel()
        isConfirmed = false
        thumbView.translationX = 0f
        thumbView.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF3B30"))
        findViewById<TextView>(R.id.slide_thumb_icon)?.text = "›"
        trackTextView.text = "Slide to Acknowledge"
        trackTextView.alpha = 1f
        trackTextView.setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.bg_slide_track)
    }
}
