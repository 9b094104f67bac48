package unnamed;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A {@link ClickableSpan} that performs an accessibility action on a node when clicked.
 */
public final class AccessibilityClickableSpan extends ClickableSpan {

  public final int spanId;
  public final NodeHost delegate;
  public final int actionId;

  public AccessibilityClickableSpan(
      int spanId, NodeHost delegate, int actionId) {
    this.spanId = spanId;
    this.delegate = delegate;
    this.actionId = actionId;
  }

  /**
   * The clicked view is ignored; spanId goes under ACCESSIBILITY_CLICKABLE_SPAN_ID so the action
   * actionId on the node knows which span was hit.
   */
  @Override
  public final void onClick(View ignoredView) {
    Bundle arguments = new Bundle();
    arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
    delegate.node.performAction(actionId, arguments);
  }
}
