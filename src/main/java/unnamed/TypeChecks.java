package unnamed;

public final class TypeChecks {
    private TypeChecks() {
    }

    /** Throws ClassCastException unless fn can be called as a function of the given arity. */
    public static void checkArity(int arity, Object fn) {
        if (fn instanceof CoroutineBlock && ((CoroutineBlock) fn).getArity() != arity
                || arity == 2 && !(fn instanceof TwoArgFunction)) {
            throw new ClassCastException(fn.getClass().getName() + " cannot be cast to a function of arity " + arity);
        }
    }
}
