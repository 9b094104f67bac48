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
  public final int virtualViewId;

  public AccessibilityClickableSpan(
      int spanId, NodeHost webViewClient, int virtualViewId) {
    this.spanId = spanId;
    this.delegate = webViewClient;
    this.virtualViewId = virtualViewId;
  }

  /**
   * The clicked view is ignored; spanId goes under ACCESSIBILITY_CLICKABLE_SPAN_ID so the action
   * on node virtualViewId knows which span was hit.
   */
  @Override
  public final void onClick(View ignoredView) {
    Bundle arguments = new Bundle();
    arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
    delegate.provider.performAction(virtualViewId, arguments);
  }
}
