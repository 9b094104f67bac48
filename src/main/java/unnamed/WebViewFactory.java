/*
 * create looks up the tracker's weak instance by the numeric argument and returns it as a
 * ManagedView, wrapping a plain View in one whose dispose does nothing. The codec field is not
 * used by create.
 */
package unnamed;

import android.content.Context;
import android.view.View;

/** Makes the platform view of a web view: the creation arguments are the view's pigeon identifier. */
public final class WebViewFactory {
    public final PlainCodec codec = new PlainCodec();
    public final WeakReferenceTracker tracker;

    public WebViewFactory(WeakReferenceTracker tracker) {
        this.tracker = tracker;
    }

    public ManagedView create(Context context, int viewId, Object args) {
        if (args == null) {
            throw new IllegalStateException("An identifier is required to retrieve a View instance.");
        }
        // Any Number works: an Integer 5 reads as identifier 5L. An unknown or collected
        // identifier gives null and ends in the exception below.
        Object instance = tracker.getInstance(((Number) args).longValue());
        if (instance instanceof ManagedView) {
            return (ManagedView) instance;
        }
        if (instance instanceof View) {
            View view = (View) instance;
            // The wrapper does not own the view: dispose leaves it and the tracker's entry
            // untouched.
            return new ManagedView() {
                @Override
                public View getView() {
                    return view;
                }

                @Override
                public void dispose() {
                }
            };
        }
        throw new IllegalStateException("Unable to find a PlatformView or View instance: " + args + ", " + instance);
    }
}
