package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * A [ViewTreeObserver.OnDrawListener] that runs an action on the next draw pass at most once,
 * then posts a follow-up task to the view.
 */
public final class OneShotDrawListener implements ViewTreeObserver.OnDrawListener {

  public final View view;
  public PendingAction pendingAction;

  public OneShotDrawListener(View view, PendingAction action) {
    this.view = view;
    this.pendingAction = action;
  }

  @Override
  public final void onDraw() {
    // pendingAction is nulled only after run returns, so a throwing action runs again on the next
    // draw.
    if (pendingAction == null) {
      return;
    }
    pendingAction.run();
    pendingAction = null;
    view.post(new PostDrawTask(2, this));
  }
}
