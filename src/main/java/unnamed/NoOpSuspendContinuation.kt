/*
 * Builds a fresh block on each invoke and runs its first step. That step sets label to 1 and then
 * throws, so the exception leaves invoke. A later resume at label 1 just returns Unit.
 */
package unnamed

/** One-argument suspend block whose first step throws a NullPointerException. */
class NoOpSuspendContinuation(arity: Int, l: Resumable) : CoroutineBlock(arity, l), OneArgFunction {
    @JvmField
    var label: Int = 0

    override fun invoke(completion: Any?): Any? {
        val block = NoOpSuspendContinuation(1, completion as Resumable)
        val unit = UnitValue.INSTANCE
        block.invokeSuspend(unit)
        return unit
    }

    override fun invokeSuspend(o: Any?): Any? {
        val state = this.label
        if (state == 0) {
            KtSupport.throwOnFailure(o)
            this.label = 1
            throw NullPointerException()
        }
        if (state == 1) {
            KtSupport.throwOnFailure(o)
            return UnitValue.INSTANCE
        }
        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
        return null
    }
}
