/*
 * Adds the constant NONE, equal to zero, to ConstantsBase's constants.
 */
package unnamed;

public abstract class BaseConstants extends ConstantsBase {
  public static final int NONE = 0;
}
