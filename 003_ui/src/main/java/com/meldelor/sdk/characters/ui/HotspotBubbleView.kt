/*
 * Shows a short-lived pill that animates in on attach and out through a single exit path. render
 * binds content, swaps in a click listener for the latest display and restarts the auto-dismiss
 * timer. A tap, the timer and dismiss() all go through leave, which uses isEnabled as a once-only
 * latch, removes the view after the fade and only then runs its callback.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.meldelor.sdk.characters.chat.HotspotBubbleDisplay
import com.meldelor.sdk.characters.chat.HotspotBubbleIntents
import com.meldelor.sdk.characters.chat.HotspotBubbleReporter

/**
 * Floating hotspot bubble: an avatar, a name and a hook line in a pill. It fades and rises in when attached,
 * dismisses itself after the display's auto-dismiss delay, and on tap or dismissal fades out, removes itself
 * from its parent and then notifies [HotspotBubbleIntents].
 */
public class HotspotBubbleView @JvmOverloads constructor(
    context: Context,
    private val intents: HotspotBubbleIntents? = null,
) : LinearLayout(context) {

  private val avatarImage: ImageView
  private val avatarInitial: TextView
  private val name: TextView
  private val hook: TextView
  private val reporter = HotspotBubbleReporter()

  /**
   * Kept as one Runnable instance so removeCallbacks cancels exactly the posted dismissal.
   */
  private val autoDismiss = Runnable { leave { intents?.dismissed() } }

  init {
    LayoutInflater.from(context).inflate(R.layout.meldelor_characters_hotspot_bubble, this, true)
    avatarImage = findViewById(R.id.meldelor_characters_hotspot_avatar_image)
    avatarInitial = findViewById(R.id.meldelor_characters_hotspot_avatar_initial)
    name = findViewById(R.id.meldelor_characters_hotspot_name)
    hook = findViewById(R.id.meldelor_characters_hotspot_hook)

    orientation = HORIZONTAL
    gravity = Gravity.START or Gravity.TOP
    setBackgroundResource(R.drawable.meldelor_characters_hotspot_bubble_bg)
    val d = resources.displayMetrics.density
    // Padding is given in dp and truncated to pixels; at density 2.0 this is 20, 12, 28, 12 px.
    setPadding((10 * d).toInt(), (6 * d).toInt(), (14 * d).toInt(), (6 * d).toInt())
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    isFocusable = true
  }

  /** (Re)bind to [display] and (re)start the auto-dismiss window; content swaps in place. */
  public fun render(display: HotspotBubbleDisplay) {
    bindCircleAvatar(avatarImage, avatarInitial, display.avatarUrl, display.avatarInitial, AVATAR_DP)
    name.text = display.name
    hook.text = display.hookText
    setOnClickListener {
      // A tap leaves the bubble first, then reports the tap.
      leave {
        reporter.tapped(display)
        intents?.tapped(display)
      }
    }
    // Restart the dismissal window: reschedule so a mid-showing [render] does not double-fire.
    removeCallbacks(autoDismiss)
    postDelayed(autoDismiss, display.autoDismissMs)
    // Tells the reporter whether rendering happened before or after the view joined a window.
    reporter.rendered(display, isAttachedToWindow)
  }

  /** Animated dismissal without notifying the intents; a no-op once the bubble is already leaving. */
  public fun dismiss(): Unit = leave {}

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    reporter.appeared()
    // Enter: decelerating fade in while rising into place.
    alpha = 0f
    // Positive translationY points down, so the bubble starts ENTER_RISE_DP below its place; at
    // density 3.0 that is 24px.
    translationY = ENTER_RISE_DP * resources.displayMetrics.density
    animate().alpha(1f).translationY(0f).setDuration(IN_MS).setInterpolator(DecelerateInterpolator()).start()
  }

  override fun onDetachedFromWindow() {
    // Dropping the pending dismissal stops the timer from calling leave after the view has left
    // its window.
    removeCallbacks(autoDismiss)
    super.onDetachedFromWindow()
  }

  /** Plays the exit animation once: removes the view AFTER animating out, then calls [onEnd]; re-entry guarded. */
  private fun leave(onEnd: () -> Unit) {
    if (!isEnabled) return
    // Disabling doubles as the latch checked above and stops taps from reaching the click
    // listener, so a second exit can't start.
    isEnabled = false
    removeCallbacks(autoDismiss)
    animate()
        .alpha(0f)
        .translationY(EXIT_SINK_DP * resources.displayMetrics.density)
        .setDuration(OUT_MS)
        .withEndAction {
          (parent as? ViewGroup)?.removeView(this@HotspotBubbleView)
          // Runs after removal, so the reporter and intents see a bubble already taken out of its
          // parent.
          onEnd()
        }
        .start()
  }

  private companion object {
    /** Exit animation duration. */
    const val OUT_MS: Long = 160L

    /** Enter animation duration. */
    const val IN_MS: Long = 200L

    /** Avatar size in dp. */
    const val AVATAR_DP: Int = 24

    /**
     * Both offsets are in dp and are scaled by density where used. Each moves the bubble downward,
     * so it enters from below and sinks as it exits.
     */
    const val ENTER_RISE_DP = 8f
    const val EXIT_SINK_DP = 8f
  }
}
