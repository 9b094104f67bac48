/*
 * Implements one coroutine body class whose variant field picks among five separate state
 * machines. Variant 0 answers a platform method call for the browser launcher. Variant 1 runs a
 * channel flow producer and emits into a collector. Variant 2 streams data store state, variant 3
 * sends an update to the store's write actor, and variant 4 registers a view sink until a producer
 * closes. invoke copies the captured fields into a fresh instance through create, places the
 * receiver in a field, and starts invokeSuspend with Unit. invokeSuspend then resumes by label,
 * with o carrying the result of the call that suspended.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Build
import java.util.concurrent.atomic.AtomicInteger

/**
 * Two-argument suspend block with five variants selected by [variant]:
 * 0 answers a platform method call, 1 to 4 run channel, data store and layout work.
 */
class BrowserCallContinuation : CoroutineBlock, TwoArgFunction {
    /**
     * Resume point of the state machine. Each suspending call stores the next label before it is
     * made, so invokeSuspend continues after that call when resumed.
     */
    @JvmField
    var label: Int = 0

    /**
     * Set by the constructor and never changed. Every when in invoke, create and invokeSuspend
     * branches on it.
     */
    @JvmField
    val variant: Int

    /**
     * Variant 0 keeps the launcher here. Variant 2 keeps the collector, which create sets from the
     * receiver, and clears it before the final collect. Variants 1, 3 and 4 keep their first
     * constructor argument here.
     */
    @JvmField
    var second: Any? = null

    /**
     * Fixed per instance: the method result for variant 0, and the flow source, data store, update
     * function or activity for variants 1 to 4.
     */
    @JvmField
    val third: Any?

    @JvmField
    var first: Any? = null

    /**
     * Variant 0 captures the method call in first, the launcher in second and the result in third;
     * create passes all three to the fresh instance.
     */
    constructor(call: PlatformChannelHandler, launcher: BrowserLauncher, result: MethodResult, l: Resumable) : super(2, l) {
        variant = 0
        first = call
        second = launcher
        third = result
    }

    /**
     * Builds a fresh instance for the receiver via create and runs its first step at once. The
     * returned value is therefore either the block's result or the suspension marker.
     */
    override fun invoke(receiver: Any?, completion: Any?): Any? {
        val unit = UnitValue.INSTANCE
        return when (variant) {
            0 -> (create(completion as Resumable, receiver as Scope) as BrowserCallContinuation).invokeSuspend(unit)
            1 -> (create(completion as Resumable, receiver as Scope) as BrowserCallContinuation).invokeSuspend(unit)
            2 -> (create(completion as Resumable, receiver as Collector) as BrowserCallContinuation).invokeSuspend(unit)
            3 -> (create(completion as Resumable, receiver as Scope) as BrowserCallContinuation).invokeSuspend(unit)
            else -> (create(completion as Resumable, receiver as ProducerCoroutine) as BrowserCallContinuation).invokeSuspend(unit)
        }
    }

    /**
     * Copies the captured fields into a new instance bound to continuation l. Variant 0 ignores
     * value, variant 2 stores it in second as the collector, and the other variants store it in
     * first.
     */
    override fun create(l: Resumable, value: Any?): Resumable {
        return when (variant) {
            0 -> BrowserCallContinuation(first as PlatformChannelHandler, second as BrowserLauncher, third as MethodResult, l)
            1 -> {
                val block = BrowserCallContinuation(second as Collector, third as ChannelFlowSource, l, 1)
                block.first = value
                block
            }
            2 -> {
                val block = BrowserCallContinuation(third as DataStoreCore, l)
                block.second = value
                block
            }
            3 -> {
                val block = BrowserCallContinuation(second as DataStoreCore, third as TwoArgFunction, l, 3)
                block.first = value
                block
            }
            else -> {
                val block = BrowserCallContinuation(second as LayoutTracker, third as Activity, l, 4)
                block.first = value
                block
            }
        }
    }

    /**
     * Returns Unit, a computed value, null after an illegal-state report, or the suspension
     * marker, which tells the caller the block will be resumed later with o.
     */
    override fun invokeSuspend(o: Any?): Any? {
        val unit = UnitValue.INSTANCE
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        when (variant) {
            0 -> {
                val result = third as MethodResult
                val launcher = second as BrowserLauncher
                val call = first as PlatformChannelHandler
                // Label 0 is a first run. Label 1 is a resume after the preferences call
                // suspended, and o then carries that call's result or failure.
                if (label == 0) {
                    KtSupport.throwOnFailure(o)
                } else if (label != 1) {
                    Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                try {
                    // On a resume the method dispatch is skipped, and the preferences result in o
                    // becomes the response.
                    val response: Any? = if (label == 0) {
                        // Read once and shared by the supportsMode and supportsClose branches.
                        val mode = call.getValue("mode") as String?
                        when (call.channel as String) {
                            "supportsMode" -> {
                                // inAppBrowserView is supported only when BrowserResolver finds
                                // something for the launcher's context.
                                // externalNonBrowserApplication needs API level R or newer. Every
                                // other mode, including a null mode, is supported.
                                var supported = false
                                if (mode == "inAppBrowserView") {
                                    if (BrowserResolver.resolve(launcher.context) != null) {
                                        supported = true
                                    }
                                } else if (mode != "externalNonBrowserApplication"
                                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                ) {
                                    supported = true
                                }
                                supported
                            }
                            "launch" -> {
                                // Launching needs a foreground activity. Without one, the result
                                // gets NO_ACTIVITY and success is never sent.
                                val activity = launcher.activity
                                if (activity == null) {
                                    result.error("NO_ACTIVITY", "Launching a URL requires a foreground activity.", null)
                                    return unit
                                }
                                // An ActivityNotFoundException thrown during the launch is caught
                                // below and reported together with the url.
                                BrowserLauncher.launch(launcher, activity, call)
                                true
                            }
                            "canLaunch" -> {
                                // Failures from parsing or checking the url fall through to the
                                // catch blocks below.
                                val uri = Uri.parse(call.getValue("url") as String?)
                                BrowserLauncher.canLaunch(launcher, uri)
                            }
                            "closeWebView" -> {
                                // Dismisses the launcher's dialog when one exists, then answers
                                // success with null.
                                launcher.dialog?.dismiss()
                                null
                            }
                            "supportsClose" -> mode == "inAppWebView"
                            "paths" -> BrowserLauncher.paths(
                                launcher,
                                call.getValue("kind") as String?,
                                call.getValue("type") as String?
                            )
                            "preferences.clear", "preferences.write", "preferences.read" -> {
                                val context = launcher.context
                                // The label is set before the call, so if handle suspends, this
                                // block resumes in the else branch below with the preferences
                                // result.
                                label = 1
                                val handled = PreferencesStore.INSTANCE.handle(context, call, this)
                                // A suspension is passed up without answering; result.success runs
                                // later, on resume.
                                if (handled === suspended) {
                                    return suspended
                                }
                                handled
                            }
                            else -> {
                                // Unknown method names answer notImplemented and skip success.
                                result.notImplemented()
                                return unit
                            }
                        }
                    } else {
                        KtSupport.throwOnFailure(o)
                        o
                    }
                    // Reached by every handled method except a launch without an activity. A null
                    // response is sent as it is.
                    result.success(response)
                    return unit
                } catch (e: ActivityNotFoundException) {
                    // The message embeds the raw url argument, which prints as null when the
                    // argument is absent.
                    result.error("ACTIVITY_NOT_FOUND", "No Activity found to handle intent { " + call.getValue("url") + " }", null)
                    return unit
                } catch (e: UnsupportedOperationException) {
                    result.error("unsupported", e.message, null)
                    return unit
                } catch (e: Exception) {
                    // Any other Exception is reported with its message under base_kit, including a
                    // failure carried in o on resume. Throwables that are not Exceptions still
                    // propagate.
                    result.error("base_kit", e.message, null)
                    return unit
                }
            }
            1 -> {
                // Defaults to Unit. It becomes null after an illegal-state report, or the
                // suspension marker when emitAll suspends.
                var outcome: Any? = unit
                // Label 1 means emitAll has finished; its result is discarded and Unit is
                // returned.
                if (label != 0) {
                    if (label == 1) {
                        KtSupport.throwOnFailure(o)
                    } else {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    KtSupport.throwOnFailure(o)
                    val scope = first as Scope
                    val collector = second as Collector
                    val source = third as ChannelFlowSource
                    val context = source.context
                    val capacity = source.capacity
                    // A capacity of -3 is replaced by -2 before the channel is created; every
                    // other capacity passes through unchanged.
                    val adjustedCapacity = if (capacity == -3) -2 else capacity
                    val overflow = source.overflow
                    val task = SuspendTask(source, null, 1)
                    val channel = ChannelKit.newChannel(adjustedCapacity, overflow, 4)
                    // The collector's scope context is merged with the source's own context before
                    // the producer starts.
                    val combined = KtSupport.combineContexts(scope.context(), context, true)
                    val dispatcher = DispatcherHolder.DEFAULT
                    // Fall back to the default dispatcher when the context has no interceptor.
                    val producerContext = if (combined !== dispatcher && combined.get(Helpers.INTERCEPTOR_KEY) == null) {
                        combined.plus(dispatcher)
                    } else {
                        combined
                    }
                    // The producer owns the new channel and runs the SuspendTask built over the
                    // source. The collector then drains the producer through emitAll.
                    val producer = ProducerCoroutine(producerContext, channel)
                    producer.start(3, producer, task)
                    // Set before emitAll, so a suspended emit resumes in the label 1 branch.
                    label = 1
                    val emitted = KtSupport.emitAll(collector, producer, true, this)
                    // Only the suspension marker is propagated; any other emitAll result is
                    // dropped and Unit is returned.
                    if ((if (emitted !== suspended) unit else emitted) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            2 -> {
                // Reads the current store state on the store's scope, emits its value if it is
                // data, then collects further updates. Labels 1, 2 and 3 resume after the read,
                // the first emit and the final collect.
                val store = third as DataStoreCore
                val state: StoreState
                val collector: Collector
                if (label == 0 || label == 1) {
                    val loaded: Any?
                    if (label == 0) {
                        KtSupport.throwOnFailure(o)
                        collector = second as Collector
                        // Stored so the collector survives a suspension in the read below.
                        second = collector
                        label = 1
                        // The read runs inside the store's scope context. Its result arrives
                        // either directly or as o at label 1.
                        val read = Coroutines.withContextIn(store.scope.context(), StoreTask(store, null, 2), this)
                        if (read === suspended) {
                            return suspended
                        }
                        loaded = read
                    } else {
                        collector = second as Collector
                        KtSupport.throwOnFailure(o)
                        loaded = o
                    }
                    state = loaded as StoreState
                    // A DataState emits its value first. The state is kept in first because the
                    // comparison step below still needs it after a resume.
                    if (state is DataState) {
                        val current = state.value
                        second = collector
                        first = state
                        label = 2
                        if (collector.emit(current, this) === suspended) {
                            return suspended
                        }
                    } else {
                        // An uninitialized state after the read is reported as an illegal state
                        // and ends the block with null.
                        if (state is UninitializedState) {
                            Checks.illegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            return null
                        }
                        if (state is FailedState) {
                            // A failed read rethrows the stored error to the caller.
                            throw state.error
                        }
                        // A final state ends the stream without any emission.
                        if (state is FinalState) {
                            return unit
                        }
                    }
                } else if (label == 2) {
                    // Resumed after the first emit; the state and collector come back from the
                    // fields saved before it.
                    state = first as DataState
                    collector = second as Collector
                    KtSupport.throwOnFailure(o)
                } else {
                    if (label == 3) {
                        KtSupport.throwOnFailure(o)
                        return unit
                    }
                    Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                // Builds the update stream over the cache flow. It chains a loader step, a drop
                // step, a comparison against the state already seen, and then a completion step
                // tied to the store.
                val cacheFlow = store.cache.flow as CacheFlow
                val loader = StoreTask(store, null, 0)
                val withLoader = PlatformChannelHandler(loader, cacheFlow, 9, false)
                val dropTask = DropTask(2, null)
                val dropped = PlatformChannelHandler(withLoader, dropTask, 11, false)
                val compareTask = CompareTask(state, null)
                val compared = PlatformChannelHandler(dropped, compareTask, 10, false)
                val holder = Holder(10, compared)
                val completionTask = CompletionTask(store, null)
                val completing = CompletingFlow(holder, completionTask)
                // The fields are cleared because nothing after the final collect needs them; the
                // resume at label 3 just returns Unit.
                second = null
                first = null
                label = 3
                // A ThrowingCollector rethrows its stored error instead of collecting.
                if (collector is ThrowingCollector) {
                    throw collector.error
                }
                val collected = completing.collect(collector, this)
                if ((if (collected !== suspended) unit else collected) !== suspended) {
                    return unit
                }
                return suspended
            }
            3 -> {
                // Sends the update function to the store's write actor with an acknowledgement
                // value, then awaits it. At label 1 the awaited value is returned as resumed.
                val store = second as DataStoreCore
                if (label != 0) {
                    if (label == 1) {
                        KtSupport.throwOnFailure(o)
                        return o
                    }
                    Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                } else {
                    KtSupport.throwOnFailure(o)
                    val scope = first as Scope
                    val ack = DeferredValue(true)
                    ack.initParent(null)
                    // The message carries the cache's current state and the caller's context,
                    // along with the function and the acknowledgement.
                    val current = store.cache.current()
                    val message = UpdateMessage(third as TwoArgFunction, ack, current, scope.context())
                    val actor = store.writeActor
                    val sent = (actor.channel as BufferedChannel).trySend(message)
                    // A closed channel throws its cause, or a ChannelClosedError when it closed
                    // without one.
                    if (sent is ClosedResult) {
                        val cause = sent.cause
                        throw cause ?: ChannelClosedError("Channel was closed normally")
                    }
                    if (sent !is FailedResult) {
                        // Start the consumer only when no message was pending before.
                        if (((actor.pending as Holder).value as AtomicInteger).getAndIncrement() == 0) {
                            // Only the increment that reads 0 launches the consumer task on the
                            // actor's scope; later sends just raise the count.
                            Coroutines.launchIn(actor.scope as Scope, SuspendTask(actor, null, 8))
                        }
                        // Set before await, so a suspended await resumes in the label 1 branch and
                        // returns the acknowledged value.
                        label = 1
                        var awaited = ack.await(this)
                        if (awaited === suspended) {
                            awaited = suspended
                        }
                        return awaited
                    }
                    Checks.illegalState("Check failed.")
                }
                return null
            }
            else -> {
                // Creates a view on the activity through the tracker's backend with a sink over
                // the producer. It then waits in awaitClose on the producer, passing an
                // Unregisterer built from the same tracker and sink.
                val tracker = second as LayoutTracker
                var outcome: Any? = unit
                if (label != 0) {
                    if (label == 1) {
                        KtSupport.throwOnFailure(o)
                    } else {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    KtSupport.throwOnFailure(o)
                    val producer = first as ProducerCoroutine
                    // The sink is built over the producer coroutine, so the backend's view
                    // callback is tied to the producer.
                    val sink = ChannelSink(1, producer)
                    (tracker.backend as ViewFactory).createView(third as Activity, DirectExecutor(0), sink)
                    val unregisterer = Unregisterer(tracker, sink)
                    // Set before awaitClose, so its resume lands in the label 1 branch, which
                    // returns Unit.
                    label = 1
                    if (ChannelKit.awaitClose(producer, unregisterer, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
        }
    }

    /**
     * Variant 2 captures only the store; create puts the collector in second.
     */
    constructor(store: DataStoreCore, l: Resumable) : super(2, l) {
        variant = 2
        third = store
    }

    /**
     * Shared by variants 1, 3 and 4: the arguments go into second and third. create sets first
     * afterwards.
     */
    constructor(second: Any?, third: Any?, l: Resumable, variant: Int) : super(2, l) {
        this.variant = variant
        this.second = second
        this.third = third
    }
}
