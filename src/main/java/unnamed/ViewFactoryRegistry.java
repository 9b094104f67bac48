package unnamed;

import java.util.HashMap;

/** The platform view factories by view type. */
public final class ViewFactoryRegistry {
    public final HashMap factories = new HashMap();
}
