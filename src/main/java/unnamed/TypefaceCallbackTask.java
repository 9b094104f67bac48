package unnamed;

import android.graphics.Typeface;

/** Delivers a font request's result to its callback on the handler it is posted to; role 0 is a retrieved typeface. */
public final class TypefaceCallbackTask implements Runnable {
    public final int type;
    public final Object callback;
    public final Object value;

    public TypefaceCallbackTask(int type, Object callback, Object value) {
        this.type = type;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                ((PlayCoreConfig) callback).onTypefaceRetrieved((Typeface) value);
                return;
            default:
                throw new IllegalStateException("Unknown task type " + type);
        }
    }
}
