package unnamed;

/** A function of one argument; a suspend block takes its completion. */
public interface OneArgFunction {
    Object invoke(Object argument);
}
