package unnamed;

/** A function of two arguments; a suspend block takes its completion as the last one. */
public interface TwoArgFunction {
    Object invoke(Object receiver, Object argument);
}
