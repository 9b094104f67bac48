package unnamed;

/** Base of classes that only hold constants. */
public abstract class ConstantsBase {
}
