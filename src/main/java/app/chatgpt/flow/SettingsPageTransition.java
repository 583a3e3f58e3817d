/*
 * Hosts one settings page at a time. show first settles any running transition, then either swaps
 * pages instantly or adds the new page over the old one and runs a 280 ms animator that moves
 * both. finish cancels that animator, removes the old page and resets the current page's alpha and
 * offset.
 */
package app.chatgpt.flow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

// Slides and cross-fades between settings pages; touches are blocked while animating.
final class SettingsPageTransition extends FrameLayout {
  /**
   * Same value as View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, which hides the leaving
   * page and its children from accessibility.
   */
  private static final int HIDE_DESCENDANTS = 0x4;

  private View current;
  private View outgoing;
  private ValueAnimator transition;

  SettingsPageTransition(Context context) {
    super(context);
  }

  void show(View page, int direction) {
    finish();
    View previous = current;
    current = page;
    // The animation is skipped when there is no prior page, no direction, an unmeasured container
    // or animators disabled by the system.
    if (previous == null || direction == 0 || getWidth() == 0 || !animationsEnabled()) {
      removeAllViews();
      addView(page, new LayoutParams(-1, -1));
      return;
    }

    outgoing = previous;
    previous.setImportantForAccessibility(HIDE_DESCENDANTS);
    // The sign of direction picks the side. With width 1080 and direction 1, the new page starts
    // 280.8 px to the right and the old page ends 140.4 px to the left.
    float distance = getWidth() * direction;
    page.setTranslationX(distance * 0.26f);
    page.setAlpha(0f);
    addView(page, new LayoutParams(-1, -1));

    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    transition = animator;
    animator.setDuration(280L);
    animator.setInterpolator(new DecelerateInterpolator(1.45f));
    animator.addUpdateListener(animation -> {
      float progress = (float) animation.getAnimatedValue();
      float leaving = 1f - progress;
      page.setTranslationX(distance * 0.26f * leaving);
      page.setAlpha(progress);
      previous.setTranslationX(-distance * 0.13f * progress);
      previous.setAlpha(leaving);
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator finishedAnimator) {
        // The identity check ignores end events from an animator that has already been replaced.
        if (transition == animator) finish();
      }
    });
    animator.start();
  }

  void finish() {
    if (transition != null) {
      ValueAnimator running = transition;
      transition = null;
      // Listeners are removed before cancel because cancel also fires onAnimationEnd.
      running.removeAllListeners();
      running.cancel();
    }
    if (outgoing != null) {
      removeView(outgoing);
      outgoing = null;
    }
    if (current != null) {
      current.setAlpha(1f);
      current.setTranslationX(0f);
    }
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    return transition != null || super.onInterceptTouchEvent(ev);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    return transition != null || super.onTouchEvent(event);
  }

  private static boolean animationsEnabled() {
    try {
      return Boolean.TRUE.equals(
          ValueAnimator.class.getMethod("areAnimatorsEnabled").invoke(null));
    } catch (ReflectiveOperationException unsupported) {
      return true;
    }
  }
}
