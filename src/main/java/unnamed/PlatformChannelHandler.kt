/*
 * Implements many unrelated handlers in one class, where the type code given to a constructor
 * decides what the untyped channel and state fields hold and which methods do anything meaningful.
 * Platform-channel traffic is decoded from a ByteBuffer in handleMessage, dispatched to the
 * handler kept in channel, and answered through reply adapters that re-enter handleReply. Engine
 * instances live under the app's files folder: createInstance copies and hashes an APK and writes
 * instance.json, listInstances and loadInstance read them back, and installInstance installs
 * through BlackBoxCore after checkRunningEngines. Other types run flow-collection coroutine state
 * machines, track motion events, parse constraint-set XML, and relay JavaScript and font results.
 * Each method casts channel and state to the classes its own type code stores, so callers must
 * only use the methods that match the type they constructed.
 */
package unnamed

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import android.os.Handler
import android.os.RemoteException
import android.util.Log
import android.util.LongSparseArray
import android.util.SparseArray
import android.util.Xml
import android.view.KeyEvent
import android.view.MotionEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Objects
import java.util.PriorityQueue
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.locks.ReentrantLock
import org.chromium.support_lib_boundary.ExecuteJavaScriptCallbackBoundaryInterface
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.entity.pm.InstallResult
import top.drararen.blackbox.utils.DirectoryTransaction

/**
 * The type field fixes the meaning of channel and state for the object's lifetime. channel and
 * state stay mutable because some handlers replace them after construction, as onMethodCall does
 * with its keyboard snapshot.
 */
class PlatformChannelHandler : ByteMessageHandler, FlowSource, ExecuteJavaScriptCallbackBoundaryInterface, KeyResponder, CallHandler, PlatformReplyHandler {
    @JvmField
    val type: Int
    @JvmField
    var channel: Any? = null
    @JvmField
    var state: Any? = null

    /**
     * Creates a handler of the given type with channel and state left null until they are assigned
     * later.
     */
    constructor(type: Int, channel: Boolean) {
        this.type = type
    }

    /**
     * Stores both payloads exactly as given under the supplied type code.
     */
    constructor(channel: Any?, state: Any?, type: Int, channel1: Boolean) {
        this.type = type
        this.channel = channel
        this.state = state
    }

    /**
     * Key-dispatch handler of type 19. Before returning, it installs a CallbackHolder of kind 23
     * that wraps this object into state.channel, so the holder can reach back to this handler.
     */
    constructor(channel: KeyDispatcher, state: CallbackHolder) {
        this.type = 19
        this.channel = channel
        this.state = state
        state.channel = CallbackHolder(23, this)
    }

    /**
     * Type 13 key responder. A single DeadKeyCombiner is kept in state so that combining accents
     * carry over between successive handleKeyEvent calls, and the sender in channel delivers the
     * encoded events.
     */
    constructor(channel: KeyEventSender) {
        this.type = 13
        this.state = DeadKeyCombiner()
        this.channel = channel
    }

    /**
     * Type 0 engine-instance store rooted at filesDir/vaos-instances. mkdirs returns false when
     * the folder already exists, so the isDirectory check is what decides failure. recoverChildren
     * runs on every construction, before listInstances or loadInstance read the folder.
     */
    constructor(context: Context) {
        this.type = 0
        this.channel = context
        val home = File(context.filesDir, "vaos-instances")
        this.state = home
        if (!home.mkdirs() && !home.isDirectory) {
            ErrorLog.fail("Check failed.")
        }
        DirectoryTransaction.recoverChildren(home)
    }

    /**
     * Type 14 keyboard-state handler. channel starts as an empty HashMap, which onMethodCall
     * returns while no keyboard manager is available.
     */
    constructor(state: CallbackHolder) {
        this.type = 14
        this.state = state
        channel = HashMap<Any?, Any?>()
    }

    /**
     * Type 26 resources handler, which registers a ResourceRequestHandler on the named resources
     * channel during construction. state is a WeakHashMap, so its keys do not keep their referents
     * alive.
     */
    constructor(host: ActivityBinding, messenger: Messenger) {
        this.type = 26
        this.state = WeakHashMap<Any?, Any?>()
        val resourcesChannel = NamedChannel(messenger, "com.abandoft.webview_all/resources")
        this.channel = resourcesChannel
        resourcesChannel.setHandler(ResourceRequestHandler(this, host, messenger, 1))
    }

    /**
     * Binds one system channel per type: 21 is platform, 22 and 23 are the two platform-view
     * channels, 28 is text input, and every other value is localization. Each branch registers its
     * handler before the constructor ends, so incoming calls can be delivered right after
     * construction.
     */
    constructor(connection: Messenger, type: Int) {
        this.type = type
        when (type) {
            21 -> {
                val handler = CallbackHolder(26, this)
                // Platform, text input and localization use the JSON codec, while the two
                // platform-view channels use the standard method codec.
                this.channel = NamedChannel(connection, "flutter/platform", StandardCodec.JSON_CODEC, null)
                (this.channel as NamedChannel).setHandler(handler)
            }
            22 -> {
                val handler = CallbackHolder(29, this)
                this.channel = NamedChannel(connection, "flutter/platform_views_2", MethodCodecs.STANDARD, null)
                (this.channel as NamedChannel).setHandler(handler)
            }
            23 -> {
                val handler = CallbackHolder(28, this)
                this.channel = NamedChannel(connection, "flutter/platform_views", MethodCodecs.STANDARD, null)
                (this.channel as NamedChannel).setHandler(handler)
            }
            28 -> {
                val handler = PlayCoreConfig(14, this)
                this.channel = NamedChannel(connection, "flutter/textinput", StandardCodec.JSON_CODEC, null)
                (this.channel as NamedChannel).setHandler(handler)
            }
            else -> {
                val handler = CallbackHolder(17, this)
                this.channel = NamedChannel(connection, "flutter/localization", StandardCodec.JSON_CODEC, null)
                (this.channel as NamedChannel).setHandler(handler)
            }
        }
    }

    /**
     * Type 24 process-text handler. channel keeps only the PackageManager, so the method channel
     * is reachable just through its handler registration. A SerialTaskQueue on the core's executor
     * is stored under a new token, and passing that token to the channel ties its calls to that
     * queue.
     */
    constructor(connection: Messenger, packageManager: PackageManager) {
        this.type = 24
        val processTextHandler = PlayCoreConfig(2, this)
        this.channel = packageManager
        val messenger = connection.messenger
        val core = messenger.channel as Messenger
        val executorHolder = core.executorHolder
        val taskQueue = SerialTaskQueue(executorHolder.channel as ExecutorService)
        val queueToken = StandardCodec(23)
        core.taskQueues.put(queueToken, taskQueue)
        NamedChannel(messenger, "flutter/processtext", MethodCodecs.STANDARD, queueToken).setHandler(processTextHandler)
    }

    /**
     * Type 25 profile-store wrapper, with an empty HashMap in state.
     */
    constructor(channel: ProfileStoreBoundaryInterface) {
        this.type = 25
        this.state = HashMap<Any?, Any?>()
        this.channel = channel
    }

    constructor(type: Int, state: Any?, channel: Any?) {
        this.type = type
        this.channel = channel
        this.state = state
    }

    /**
     * Type 18 builds the tracker that pollMotionEvent uses: a map from event id to event, plus a
     * min-heap of ids. Any other type gets a ReentrantLock together with an insertion-ordered
     * LinkedHashMap.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            18 -> {
                this.channel = LongSparseArray<MotionEvent>()
                this.state = PriorityQueue<Long>()
            }
            else -> {
                this.channel = ReentrantLock()
                this.state = LinkedHashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Type 20 describer for toString. state is the object being described, and channel collects
     * the name=value entries added through addField.
     */
    constructor(state: Describable) {
        this.type = 20
        this.state = state
        this.channel = ArrayList<String>()
    }

    /**
     * Type 29 JavaScript and font relay. Its state is a nested handler built with type 5, which
     * the single-int constructor fills with a ReentrantLock and a LinkedHashMap.
     */
    constructor(channel: PlayCoreConfig) {
        this.type = 29
        this.channel = channel
        this.state = PlatformChannelHandler(5)
    }

    /**
     * Encodes a key press or release as a map and sends it on the sender's message channel. The
     * reply passes through two ReplyAdapters before it reaches callback. Any other action is
     * answered false at once, and nothing is sent for it.
     */
    override fun handleKeyEvent(event: KeyEvent, callback: KeyResponseCallback) {
        val action: Int = event.action
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.onKeyEventHandled(false)
            return
        }
        // The combiner is consulted on every down and up event. A dead key followed by a letter
        // therefore yields the combined character in the character field.
        val character = (state as DeadKeyCombiner).applyCombiningCharacter(event.unicodeChar)
        val isKeyUp = action != KeyEvent.ACTION_DOWN
        val sender = channel as KeyEventSender
        val keyReply = ReplyAdapter(1, callback)
        val bridge = sender.messageChannel
        val ret = HashMap<String, Any?>()
        ret["type"] = if (isKeyUp) "keyup" else "keydown"
        ret["keymap"] = "android"
        ret["flags"] = event.flags
        // plainCodePoint uses meta state 0, which gives the character without modifiers, while
        // codePoint reflects the event's own meta state. For example, shift+a gives 97 and 65.
        ret["plainCodePoint"] = event.getUnicodeChar(0)
        ret["codePoint"] = event.unicodeChar
        ret["keyCode"] = event.keyCode
        ret["scanCode"] = event.scanCode
        ret["metaState"] = event.metaState
        ret["character"] = character.toString()
        ret["source"] = event.source
        ret["deviceId"] = event.deviceId
        ret["repeatCount"] = event.repeatCount
        bridge.send(ret, ReplyAdapter(2, keyReply))
    }

    /**
     * Type 4 decodes a plain message and hands it to a MessageListener, and any other type decodes
     * a method call for a CallHandler. A RuntimeException from the handler is logged and still
     * answered, with null for messages or an error envelope carrying the stack trace for method
     * calls.
     */
    override fun handleMessage(buffer: ByteBuffer, reply: ByteReply) {
        when (type) {
            4 -> {
                val messageChannel = state as ApiChannel
                try {
                    (channel as MessageListener).onMessage(messageChannel.codec.decodeMessage(buffer), PlatformChannelHandler(3, this, reply))
                } catch (re: RuntimeException) {
                    Log.e(TAG + (messageChannel.name as String), "Failed to handle message", re)
                    reply.reply(null)
                }
            }
            else -> {
                val methodChannel = state as NamedChannel
                val codec = methodChannel.codec
                // Decoding happens before the try block, so a malformed buffer throws to the
                // caller instead of producing an error envelope.
                val call: PlatformChannelHandler = codec.decodeMethodCall(buffer)
                try {
                    (channel as CallHandler).onMethodCall(call, MethodResult(0, this, reply))
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#" + (methodChannel.name as String), "Failed to handle method call", e)
                    reply.reply(codec.encodeErrorEnvelope(e.message, Log.getStackTraceString(e)))
                }
            }
        }
    }

    /**
     * Type 3 is the reply adapter built in handleMessage. It encodes the listener's answer with
     * the codec of the originating channel, which is the state of the outer handler, and sends the
     * bytes back. The other branch removes a pending settings generation from the shared queue.
     */
    override fun handleReply(message: Any?) {
        when (type) {
            3 -> (channel as ByteReply).reply((((state as PlatformChannelHandler).state as ApiChannel).codec as ValueCodec).encodeMessage(message))
            else -> {
                val settingsQueue = state as ApiChannel
                val queue = settingsQueue.entries as ConcurrentLinkedQueue<Any?>
                val pendingGeneration = channel as SettingsConfig
                queue.remove(pendingGeneration)
                if (!(settingsQueue.entries as ConcurrentLinkedQueue<*>).isEmpty()) {
                    Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + pendingGeneration.generation)
                }
            }
        }
    }

    /**
     * Answers getKeyboardState with the first responder's pressed keys. While the keyboard manager
     * is unset, any method name gets the last snapshot, or the constructor's empty map. Once a
     * manager exists, other names are not implemented. An IllegalStateException while reading the
     * keys becomes an error result and leaves the previous snapshot in place.
     */
    override fun onMethodCall(call: PlatformChannelHandler, result: MethodResult) {
        val keyboardManager = (state as CallbackHolder).channel as ApiChannel?
        if (keyboardManager == null) {
            result.success(channel as Map<*, *>)
            return
        }
        if ((call.channel as String) != "getKeyboardState") {
            result.notImplemented()
            return
        }
        try {
            // The snapshot is kept as an unmodifiable view, and later calls without a keyboard manager
            // return it again.
            channel = Collections.unmodifiableMap(((keyboardManager.entries as Array<KeyResponder>)[0] as KeyboardResponder).pressedKeys)
        } catch (e: IllegalStateException) {
            result.error("error", e.message, null)
            return
        }
        result.success(channel as Map<*, *>)
    }

    /**
     * Runs flow collection in one of three shapes chosen by type. Each shape returns
     * COROUTINE_SUSPENDED when work pauses and the unit value when it finishes.
     */
    override fun run(collector: Collector?, continuation: Resumable): Any? {
        val unit: Any? = UnitValue.INSTANCE
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        when (type) {
            // Type 9 runs the block in a scoped collector, then hands the original collector to
            // the downstream flow in state. Label 0 is the first entry, label 1 resumes after the
            // block suspended, and label 2 resumes after the downstream run suspended.
            9 -> {
                val frame: CollectContinuation
                // A set sign bit marks a frame this method created earlier and is now resuming,
                // and clearing the bit restores the real label. Otherwise a new frame wraps the
                // caller's continuation.
                if (continuation is CollectContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
                    frame = continuation
                    frame.label -= Int.MIN_VALUE
                } else {
                    frame = CollectContinuation(this, continuation)
                }
                val outcome = frame.result
                var flowCollector = collector
                val owner: PlatformChannelHandler
                val scope: ScopedCollector
                when (frame.label) {
                    0 -> {
                        ResourceUtils.throwOnFailure(outcome)
                        val scoped = ScopedCollector(flowCollector, Objects.requireNonNull(frame.context))
                        val blockResult = try {
                            val block = channel as FlowBlock
                            // The locals are saved into the frame and the label is set to 1 before
                            // the block is called. A suspended block therefore resumes in branch 1
                            // with the same collector and scope.
                            frame.handler = this
                            frame.collector = flowCollector
                            frame.scope = scoped
                            frame.label = 1
                            block.runBlock(scoped, frame)
                        } catch (e: Throwable) {
                            // The scoped collector is released on failure as well, so an exception
                            // from the block never leaves it intercepted.
                            scoped.releaseIntercepted()
                            throw e
                        }
                        if (blockResult === suspended) {
                            return suspended
                        }
                        owner = this
                        scope = scoped
                    }
                    1 -> {
                        scope = frame.scope
                        flowCollector = frame.collector
                        owner = frame.handler
                        try {
                            ResourceUtils.throwOnFailure(outcome)
                        } catch (e: Throwable) {
                            scope.releaseIntercepted()
                            throw e
                        }
                    }
                    2 -> {
                        ResourceUtils.throwOnFailure(outcome)
                        return unit
                    }
                    else -> {
                        ErrorLog.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // This point is reached once the block has completed, either directly or on
                // resume, and the scope is released before collection moves downstream.
                scope.releaseIntercepted()
                val downstream = owner.state as FlowSource
                // The frame fields are cleared and the label is set to 2, so the finished scope is
                // not retained while downstream collection runs.
                frame.handler = null
                frame.collector = null
                frame.scope = null
                frame.label = 2
                if (downstream.run(flowCollector, frame) !== suspended) {
                    return unit
                }
                return suspended
            }
            // Type 10 wraps the collector in a filter built from the two-argument function in
            // state and a fresh ValueRef, then runs the upstream handler kept in channel.
            10 -> {
                val ref = ValueRef()
                val outcome = (channel as PlatformChannelHandler).run(FilteringCollector(ref, collector, state as TwoArgFunction), continuation)
                return if (outcome === suspended) outcome else unit
            }
            else -> {
                // Other types collect upstream through an AbortingCollector, where throwing
                // CollectionAborted ends collection early. An abort owned by this collector counts
                // as normal completion. One raised by a different collector is rethrown so that
                // the outer collection can stop.
                val frame: SafeCollectContinuation
                if (continuation is SafeCollectContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
                    frame = continuation
                    frame.label -= Int.MIN_VALUE
                } else {
                    frame = SafeCollectContinuation(this, continuation)
                }
                val outcome = frame.result
                val aborting: AbortingCollector
                val failure: CollectionAborted
                if (frame.label != 0) {
                    if (frame.label != 1) {
                        ErrorLog.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    aborting = frame.collector
                    // On resume, a normal result means upstream has finished, and only
                    // CollectionAborted is caught here.
                    failure = try {
                        ResourceUtils.throwOnFailure(outcome)
                        return unit
                    } catch (e: CollectionAborted) {
                        e
                    }
                } else {
                    ResourceUtils.throwOnFailure(outcome)
                    val upstream = channel as PlatformChannelHandler
                    aborting = AbortingCollector(state as TwoArgFunction, collector)
                    failure = try {
                        frame.collector = aborting
                        frame.label = 1
                        return if (upstream.run(aborting, frame) === suspended) suspended else unit
                    } catch (e: CollectionAborted) {
                        e
                    }
                }
                if (failure.owner !== aborting) {
                    throw failure
                }
                return unit
            }
        }
    }

    /**
     * Appends one name=value entry for toString. A null value prints as the text null.
     */
    fun addField(value: Any?, name: String?) {
        (channel as ArrayList<Any?>).add("$name=$value")
    }

    /**
     * Scans the store folder, skipping plain files and dot-prefixed folders, and reads the id from
     * each folder that has an instance.json. A null folder listing gives an empty list. Each id is
     * resolved again through loadInstance rather than from the scanned folder, and null results
     * are dropped. Malformed JSON throws and aborts the whole listing.
     */
    @kotlin.Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun listInstances(): ArrayList<EngineInstance> {
        var children = (state as File).listFiles()
        if (children == null) children = emptyArray<File>()
        val directories = ArrayList<File>()
        for (child in children) {
            if (child.isDirectory) {
                val name = child.name
                if ((!name.startsWith("."))) {
                    directories.add(child)
                }
            }
        }

        val instances = ArrayList<EngineInstance>()
        for (directory in directories) {
            var instance: EngineInstance? = null
            val instanceFile = File(directory, "instance.json")
            if (instanceFile.isFile) {
                val jsonObject = JSONObject(IoUtils.readText(instanceFile))
                val id = jsonObject.getString("id")
                instance = loadInstance(id)
            }
            if (instance != null) {
                instances.add(instance)
            }
        }
        return instances
    }

    /**
     * Looks up key in state, which may be a Map or a JSONObject. A null state yields null, and
     * JSONObject.opt returns null for absent keys. Any other state class throws
     * ClassCastException.
     */
    fun getValue(key: String?): Any? {
        val extraData = state ?: return null
        return if (extraData is Map<*, *>) {
            extraData[key]
        } else if (extraData is JSONObject) {
            extraData.opt(key)
        } else {
            throw ClassCastException()
        }
    }

    /**
     * The folder name is the hex text of the SHA-256 digest of the UTF-8 id, so the same id always
     * maps to the same folder. A missing instance.json gives null, and a stored id that differs
     * from the requested one goes to ErrorLog.fail. The APK path is derived from the folder, and
     * the recorded sha256 is passed along as the expected digest.
     */
    @kotlin.Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun loadInstance(id: String): EngineInstance? {
        val dataDir = state as File
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        val digestText = StandardCodec.toHex(digest)
        val directory = File(dataDir, digestText)
        val instanceFile = File(directory, "instance.json")
        if ((!instanceFile.exists())) return null

        val jsonText = IoUtils.readText(instanceFile)
        val json = JSONObject(jsonText)
        val storedId = json.getString("id")
        if (storedId == id) {
            val packageName = json.getString("package")
            val userId = json.getInt("user")
            val apk = File(directory, "engine.apk")
            val expectedDigest = json.getString("sha256")
            return EngineInstance(id, packageName, userId, apk, expectedDigest)
        } else {
            ErrorLog.fail("Instance identity mismatch")
            return null
        }
    }

    /**
     * Installs the instance's APK for its user only once. The installed marker beside the APK
     * makes later calls report success without reinstalling. Before a real install,
     * checkRunningEngines runs for the package. The marker is created and synced only after a
     * successful install, so a failed or interrupted install is attempted again on the next call.
     */
    @kotlin.Throws(RemoteException::class, IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun installInstance(engineInstance: EngineInstance): InstallResult? {
        val apk = engineInstance.apkFile
        val packageName = engineInstance.packageName
        if ((!apk.isFile)) {
            ErrorLog.fail("Installed instance APK is missing")
            return null
        } else if (isInstalled(engineInstance)) {
            val result = InstallResult()
            result.success = true
            result.packageName = packageName
            return result
        } else {
            checkRunningEngines(packageName)
            val result = BlackBoxCore.get().installPackageAsUser(apk, engineInstance.userId)
            if (result.success) {
                val installedMarker = File(apk.parentFile, "installed")
                FileOutputStream(installedMarker).use { output ->
                    output.fd.sync()
                }
            }
            return result
        }
    }

    /**
     * Completes the pending JavaScript result with an error. Code 1 is reported as
     * javascript-world-unavailable, and every other code is normalized to 0 and passed on as a
     * ScriptError.
     */
    override fun onFailure(errorCode: Int, errorMessage: String?) {
        val config = channel as PlayCoreConfig
        val error = ScriptError(if (errorCode != 1) 0 else 1, errorMessage)
        val pending = config.value as PendingResult
        if (error.code == 1) {
            val failure = CodedError("javascript-world-unavailable", "The original JavaScript document was destroyed.", null)
            ResultUtils.completeWithError(failure, pending)
        } else {
            ResultUtils.completeWithError(error, pending)
        }
    }

    /**
     * Completes the pending result with the script's JSON text, which may be null.
     */
    override fun onSuccess(jsonResult: String?) {
        ResultUtils.complete(jsonResult, (channel as PlayCoreConfig).value as PendingResult)
    }

    /**
     * Relays a font lookup outcome on the Handler kept in state. Status 0 posts the typeface to
     * the callback, and any other status posts a failure task that carries that status.
     */
    fun onFontRetrieved(result: FontResult) {
        val handler = state as Handler
        val callback = channel as PlayCoreConfig
        val status = result.status
        if (status == 0) {
            val typeface = result.typeface
            handler.post(TypefaceCallbackTask(0, callback, typeface))
            return
        }
        handler.post(FontFailureTask(callback, status))
    }

    /**
     * Reads one ConstraintSet element, with parser positioned on its start tag. Only the first id
     * attribute counts: the whole child tree is parsed for it, the result is stored in the
     * SparseArray in state under the resolved key, and the method returns. With no id attribute,
     * nothing is stored.
     */
    fun loadConstraintSet(context: Context, parser: XmlResourceParser) {
        val constraintSet = ConstraintSetData()
        val attributeCount = parser.attributeCount
        for (i in 0 until attributeCount) {
            if ("id" != parser.getAttributeName(i)) {
                continue
            }
            val target = parser.getAttributeValue(i)
            // An id containing a slash, such as @+id/main, is resolved as the resource name after
            // the slash. Without a slash, the text after the first character is parsed as a
            // number, so @12 gives 12. A single-character value is logged and leaves the key at
            // -1, and non-numeric text throws NumberFormatException.
            var key = if (target.contains("/")) {
                context.resources.getIdentifier(target.substring(target.indexOf('/') + 1), "id", context.packageName)
            } else -1
            if (key == -1) {
                if (target.length > 1) {
                    key = target.substring(1).toInt()
                } else {
                    Log.e("ConstraintLayoutStates", "error in parsing id")
                }
            }
            try {
                var type = parser.eventType
                var constraint: ConstraintEntry? = null
                // Walks parser events until the ConstraintSet end tag or the document end. Each
                // child tag either opens a new constraint or fills one part of the open
                // constraint.
                loop@ while (type != XmlPullParser.END_DOCUMENT) {
                    when (type) {
                        XmlPullParser.START_DOCUMENT -> {
                            parser.name
                        }
                        XmlPullParser.END_TAG -> {
                            val tagName = parser.name
                            if (("ConstraintSet" == tagName)) {
                                break@loop
                            }
                            if (tagName.equals("Constraint", ignoreCase = true) || "Barrier" == tagName || "Guideline" == tagName) {
                                // Each Constraint, Barrier or Guideline is stored under its view id
                                // when its end tag is reached, so a later entry with the same id
                                // replaces an earlier one.
                                constraintSet.constraints.put(constraint!!.viewId, constraint)
                                constraint = null
                            }
                        }
                        XmlPullParser.START_TAG -> when (parser.name) {
                            "Constraint" -> {
                                constraint = ConstraintSetData.createConstraint(context, Xml.asAttributeSet(parser))
                            }
                            "Layout" -> {
                                // Layout, PropertySet, Motion, CustomAttribute and Transform need
                                // an open Constraint, Barrier or Guideline. Outside one, they
                                // throw with the XML line number.
                                if (constraint == null) {
                                    throw RuntimeException("XML parser error must be within a Constraint " + parser.lineNumber)
                                }
                                constraint.layout.fillFromAttributes(context, Xml.asAttributeSet(parser))
                            }
                            "Barrier" -> {
                                constraint = ConstraintSetData.createConstraint(context, Xml.asAttributeSet(parser))
                                // A Barrier is stored as a constraint whose layout helper type is
                                // 1.
                                constraint.layout.helperType = 1
                            }
                            "Guideline" -> {
                                constraint = ConstraintSetData.createConstraint(context, Xml.asAttributeSet(parser))
                                constraint.layout.isGuideline = true
                            }
                            "PropertySet" -> {
                                if (constraint == null) {
                                    throw RuntimeException("XML parser error must be within a Constraint " + parser.lineNumber)
                                }
                                constraint.propertySet.fillFromAttributes(context, Xml.asAttributeSet(parser))
                            }
                            "Motion" -> {
                                if (constraint == null) {
                                    throw RuntimeException("XML parser error must be within a Constraint " + parser.lineNumber)
                                }
                                constraint.motion.fillFromAttributes(context, Xml.asAttributeSet(parser))
                            }
                            "CustomAttribute" -> {
                                if (constraint == null) {
                                    throw RuntimeException("XML parser error must be within a Constraint " + parser.lineNumber)
                                }
                                CustomAttributeParser.parse(context, parser, constraint.customAttributes)
                            }
                            "Transform" -> {
                                if (constraint == null) {
                                    throw RuntimeException("XML parser error must be within a Constraint " + parser.lineNumber)
                                }
                                constraint.transform.fillFromAttributes(context, Xml.asAttributeSet(parser))
                            }
                        }
                    }
                    type = parser.next()
                }
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            (state as SparseArray<Any?>).put(key, constraintSet)
            return
        }
    }

    /**
     * Returns and removes the event for the given id, first discarding every tracked event with a
     * smaller id. For example, with queued ids 3, 5 and 9 and a request for 5, event 3 is removed,
     * id 5 is popped and its event is returned, and 9 remains. An untracked id yields null.
     */
    fun pollMotionEvent(eventKey: MotionEventKey): MotionEvent? {
        val key = eventKey.id
        val motionEventByKey = channel as LongSparseArray<MotionEvent?>
        val keysQueue = state as PriorityQueue<Long>
        while (!keysQueue.isEmpty() && keysQueue.peek() < key) motionEventByKey.remove(keysQueue.poll())
        if ((!keysQueue.isEmpty() && keysQueue.peek() == key)) keysQueue.poll()
        val outEvent = motionEventByKey[key]
        motionEventByKey.remove(key)
        return outEvent
    }

    /**
     * Collects the user ids of every stored instance of this package, adds user 0, and asks the
     * BlackBoxCore activity manager for running processes for each user. For example, instances
     * for users 10, 10 and 11 lead to checks for 10, 11 and 0. A null answer or any running
     * process is reported through ErrorLog.fail.
     */
    @Throws(RemoteException::class, IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun checkRunningEngines(packageName: String) {
        val instances = listInstances()
        val matchingInstances = ArrayList<EngineInstance>()
        for (instance in instances) {
            if ((instance.packageName == packageName)) {
                matchingInstances.add(instance)
            }
        }
        val userIdsToCheck = ArrayList<Int>(matchingInstances.size)
        for (instance in matchingInstances) {
            userIdsToCheck.add(instance.userId)
        }
        val uniqueUserIds = SetUtils.toSet(userIdsToCheck)
        // The default user is always checked as well
        val userIdsToCheckForPid = LinkedHashSet<Any?>(MapSizing.capacityFor(uniqueUserIds.size + 1))
        userIdsToCheckForPid.addAll(uniqueUserIds)
        userIdsToCheckForPid.add(0)
        val iterator = userIdsToCheckForPid.iterator()
        while (iterator.hasNext()) {
            val userId = (iterator.next() as Number).toInt()
            val runningAppProcesses =
                BlackBoxCore.getBActivityManager()
                    .getRunningAppProcesses(packageName, userId)
            if (runningAppProcesses == null) {
                ErrorLog.fail("Cannot query running engine processes")
                break
            }
            val appProcessInfoList = runningAppProcesses.mAppProcessInfoList
            if (((appProcessInfoList != null) && (!appProcessInfoList.isEmpty()))) {
                ErrorLog.fail("Save and close the running engine before installing or switching its version")
                return
            }
        }
    }

    /**
     * Type 20 renders text such as ClassName{a=1, b=2} from the entries added by addField, with no
     * separator after the last entry. Other types fall back to the default object text.
     */
    override fun toString(): String {
        when (type) {
            20 -> {
                val sb = StringBuilder(100)
                sb.append((state as Describable).javaClass.simpleName)
                sb.append('{')
                val fields = this.channel as ArrayList<*>
                val size: Int = fields.size
                for (i in 0 until size) {
                    sb.append(fields[i] as String?)
                    if ((i < size - 1))
                        sb.append(", ")
                }
                sb.append('}')
                return sb.toString()
            }
        }
        return super.toString()
    }

    /**
     * Copies source into engine.apk while hashing it in the same pass, so the digest matches the
     * bytes written. The APK is synced and then made read-only. The package name comes from
     * parsing the archive. instance.json is written and synced last, so a folder without it is
     * skipped by listInstances and yields null from loadInstance.
     */
    @kotlin.Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun createInstance(
        directory: File,
        id: String,
        userId: Int,
        source: File,
    ): EngineInstance? {
        val apk = File(directory, "engine.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(source.inputStream(), digest).use { input ->
            FileOutputStream(apk).use { output ->
                val buffer = ByteArray(256 * 1024)
                var read: Int
                while ((input.read(buffer).also { read = it }) >= 0) {
                    output.write(buffer, 0, read)
                }
                output.fd.sync()
            }
        }
        if ((!apk.setReadOnly())) {
            ErrorLog.fail("Cannot protect instance APK")
            return null
        }
        val sha256 = StandardCodec.toHex(digest.digest())
        val packageInfo =
            (channel as Context).packageManager
                .getPackageArchiveInfo(apk.path, 0)
        val packageName = packageInfo?.packageName
        // An archive the PackageManager cannot parse gives no package name, and in that case no
        // instance.json is written.
        if (packageName == null) {
            ArgumentErrors.fail("Invalid engine APK")
            return null
        } else {
            val instanceJson = JSONObject().put("id", id).put("package", packageName).put("user", userId).put("sha256", sha256).toString()
            val bytes = instanceJson.toByteArray(Charsets.UTF_8)
            FileOutputStream(File(directory, "instance.json")).use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            return EngineInstance(id, packageName, userId, apk, sha256)
        }
    }

    companion object {
        private const val TAG = "BasicMessageChannel#"

        @JvmField
        var instance: PlatformChannelHandler? = null

        @JvmField
        var engineRegistry: EngineRegistry? = null

        @JvmField
        var sharedInstance: PlatformChannelHandler? = null

        /**
         * True only when the APK file exists and the installed marker written by installInstance
         * sits in the same folder.
         */
        @JvmStatic
        fun isInstalled(engineInstance: EngineInstance): Boolean {
            val apk = engineInstance.apkFile
            return apk.isFile && File(apk.parentFile, "installed").isFile
        }

        /**
         * Builds the text-editing state map from the text, the selection range and the composing
         * range, each stored under its own key.
         */
        @JvmStatic
        fun createTextEditingState(text: String?, selectionBase: Int, selectionExtent: Int, composingBase: Int, composingExtent: Int): HashMap<String, Any?> {
            val hashMap = HashMap<String, Any?>()
            hashMap["text"] = text
            hashMap["selectionBase"] = selectionBase
            hashMap["selectionExtent"] = selectionExtent
            hashMap["composingBase"] = composingBase
            hashMap["composingExtent"] = composingExtent
            return hashMap
        }

        /**
         * Turns a list of orientation names into one ActivityInfo orientation. Each name sets one
         * bit: ordinal 0 sets 1, ordinal 1 sets 4, ordinal 2 sets 2 and ordinal 3 sets 8. An
         * unknown name throws NoSuchFieldException.
         */
        @JvmStatic
        fun parseDeviceOrientations(handler: PlatformChannelHandler, array: JSONArray): Int {
            var deviceOrientations = 0
            var firstDeviceOrientation = 0
            var i = 0
            outer@ while (i < array.length()) {
                val name = array.getString(i)
                for (orientation: Int in EnumUtils.range(4)) {
                    val orientationName = when (orientation) {
                        1 -> "DeviceOrientation.portraitUp"
                        2 -> "DeviceOrientation.portraitDown"
                        3 -> "DeviceOrientation.landscapeLeft"
                        4 -> "DeviceOrientation.landscapeRight"
                        else -> throw NullPointerException()
                    }
                    if (orientationName == name) {
                        when (EnumUtils.ordinalOf(orientation)) {
                            0 -> deviceOrientations = deviceOrientations or 1
                            1 -> deviceOrientations = deviceOrientations or 4
                            2 -> deviceOrientations = deviceOrientations or 2
                            3 -> deviceOrientations = deviceOrientations or 8
                        }
                        // Captured only once, while deviceOrientations still holds just the first
                        // name's bit. Later names, including repeats, leave it unchanged.
                        if (firstDeviceOrientation == 0) {
                            firstDeviceOrientation = deviceOrientations
                        }
                        i++
                        continue@outer
                    }
                }
                throw NoSuchFieldException(EnumUtils.concat("No such DeviceOrientation: ", name))
            }
            // An empty array sets no bits and leaves the orientation unspecified.
            if (deviceOrientations == 0) {
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // Combined orientation bits mapped to ActivityInfo screen orientation values
            return when (deviceOrientations) {
                2 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                // Sets that mix the two pairs follow the first name. For example, bits 6 (2|4)
                // with portraitDown listed first give REVERSE_PORTRAIT, while 5 (1|4) maps to
                // USER_PORTRAIT and 15 to FULL_USER below.
                3, 6, 7, 9, 12, 13, 14 -> when (firstDeviceOrientation) {
                    2 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    4 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    8 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                4 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                5 -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                8 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                10 -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                11 -> ActivityInfo.SCREEN_ORIENTATION_USER
                15 -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }

        /**
         * Maps each encoded overlay name to TOP_OVERLAYS or BOTTOM_OVERLAYS by ordinal, keeping
         * input order and any duplicates. An unknown name throws NoSuchFieldException, and an
         * empty array gives an empty list.
         */
        @JvmStatic
        @Throws(NoSuchFieldException::class, JSONException::class)
        fun parseSystemUiOverlays(handler: PlatformChannelHandler, array: JSONArray): ArrayList<SystemUiOverlay> {
            val arrayList = ArrayList<SystemUiOverlay>()
            var i = 0
            outer@ while (i < array.length()) {
                val string = array.getString(i)
                for (overlay in SystemUiOverlay.values()) {
                    if (overlay.encodedName == string) {
                        when (overlay.ordinal) {
                            0 -> arrayList.add(SystemUiOverlay.TOP_OVERLAYS)
                            1 -> arrayList.add(SystemUiOverlay.BOTTOM_OVERLAYS)
                        }
                        i++
                        continue@outer
                    }
                }
                throw NoSuchFieldException(EnumUtils.concat("No such SystemUiOverlay: ", string))
            }
            return arrayList
        }

        /**
         * Returns ordinal plus one for ordinals 0 to 2 of the matching name and 4 for any other
         * ordinal. An unknown value throws NoSuchFieldException.
         */
        @JvmStatic
        fun parseSystemUiMode(handler: PlatformChannelHandler, value: String): Int {
            for (mode: Int in EnumUtils.range(4)) {
                val modeName = when (mode) {
                    1 -> "SystemUiMode.leanBack"
                    2 -> "SystemUiMode.immersive"
                    3 -> "SystemUiMode.immersiveSticky"
                    4 -> "SystemUiMode.edgeToEdge"
                    else -> throw NullPointerException()
                }
                if (modeName == value) {
                    return when (EnumUtils.ordinalOf(mode)) {
                        0 -> 1
                        1 -> 2
                        2 -> 3
                        else -> 4
                    }
                }
            }
            throw NoSuchFieldException(EnumUtils.concat("No such SystemUiMode: ", value))
        }

        /**
         * Absent or JSON-null keys become null colors and null contrast flags, and icon brightness
         * falls back to 0. Present values are read strictly, so a value of the wrong type throws
         * JSONException.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseSystemChromeStyle(handler: PlatformChannelHandler, data: JSONObject): SystemChromeStyle {
            val statusBarColor: Int? = if (data.isNull("statusBarColor")) null else data.getInt("statusBarColor")
            val statusBarIconBrightness =
                if (data.isNull("statusBarIconBrightness")) 0 else EnumUtils.brightnessOf(data.getString("statusBarIconBrightness"))
            val systemStatusBarContrastEnforced: Boolean? =
                if (data.isNull("systemStatusBarContrastEnforced")) null else data.getBoolean("systemStatusBarContrastEnforced")
            val systemNavigationBarColor: Int? =
                if (data.isNull("systemNavigationBarColor")) null else data.getInt("systemNavigationBarColor")
            val systemNavigationBarIconBrightness =
                if (data.isNull("systemNavigationBarIconBrightness")) 0 else EnumUtils.brightnessOf(data.getString("systemNavigationBarIconBrightness"))
            val systemNavigationBarDividerColor: Int? =
                if (data.isNull("systemNavigationBarDividerColor")) null else data.getInt("systemNavigationBarDividerColor")
            val systemNavigationBarContrastEnforced: Boolean? =
                if (data.isNull("systemNavigationBarContrastEnforced")) null else data.getBoolean("systemNavigationBarContrastEnforced")
            return SystemChromeStyle(statusBarColor, statusBarIconBrightness, systemStatusBarContrastEnforced, systemNavigationBarColor,
                systemNavigationBarIconBrightness, systemNavigationBarDividerColor, systemNavigationBarContrastEnforced)
        }
    }
}
