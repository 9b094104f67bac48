/*
 * Serves preferences platform calls and data store updates as coroutine blocks selected by
 * variant. When enabled, variant 1 reads, writes or clears keys in SharedPreferences
 * synchronously. Otherwise it gets or creates a cached file-backed key-value store for the name,
 * then either reads its first snapshot or sends a write task through update. Reads are filtered by
 * prefix and optional key list through matchesKeyFilter and returned as a map of encoded strings.
 * Variant 0 records a new coordinator version in a shared counter, runs an update block, and then,
 * when enabled, puts the value into the store's cache.
 */
package unnamed

import android.content.Context
import java.io.File
import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Two-argument suspend block: variant 0 applies a data store update,
 * variant 1 serves the preferences read, write and clear calls.
 */
class PreferencesCallContinuation : CoroutineBlock, TwoArgFunction {
    /**
     * Resume point; each suspending call sets the next label before it is made.
     */
    @JvmField
    var label: Int = 0

    /**
     * Holds the counter across the version step in variant 0, and the key allow list across the
     * snapshot read in variant 1. It is cleared once no longer needed.
     */
    @JvmField
    var spilled: Any? = null

    /**
     * Set by the constructor and never changed; every when branches on it.
     */
    @JvmField
    val variant: Int

    /**
     * Variant 1 keeps the method call here. Variant 0 keeps the update block, which create sets
     * from the receiver, until the block runs; it is then cleared.
     */
    @JvmField
    var input: Any? = null

    /**
     * In variant 1, true picks SharedPreferences and false picks the file-backed store. In variant
     * 0 it decides whether the cache is updated after the block.
     */
    @JvmField
    val enabled: Boolean

    /**
     * The Context in variant 1, and the value passed to the update block in variant 0.
     */
    @JvmField
    val subject: Any?

    @JvmField
    val owner: Any?

    @JvmField
    var saved: Serializable? = null

    /**
     * Variant 1 captures the call, the context in subject and the preferences or store name in
     * owner.
     */
    constructor(call: PlatformChannelHandler, enabled: Boolean, context: Context, name: String, l: Resumable) : super(2, l) {
        variant = 1
        this.input = call
        this.enabled = enabled
        subject = context
        owner = name
    }

    companion object {
        /** True when [key] starts with [prefix] and, if given, is in [allowList]. */
        @JvmStatic
        fun matchesKeyFilter(prefix: String, key: String, allowList: Set<String>?): Boolean {
            // Example: with prefix "app." the key "app.count" matches when allowList is null or
            // contains "app.count", while "other.count" never matches.
            return StringChecks.startsWith(key, prefix) && (allowList == null || allowList.contains(key))
        }
    }

    /**
     * Builds a fresh instance through create and runs its first step, so the result is either the
     * block's value or the suspension marker.
     */
    override fun invoke(receiver: Any?, completion: Any?): Any? {
        val unit = UnitValue.INSTANCE
        return when (variant) {
            0 -> (create(completion as Resumable, receiver as UpdateBlock) as PreferencesCallContinuation).invokeSuspend(unit)
            else -> (create(completion as Resumable, receiver as Scope) as PreferencesCallContinuation).invokeSuspend(unit)
        }
    }

    /**
     * Variant 0 shares the counter, store, value and flag with the new instance and puts the
     * receiver update block in input. Variant 1 ignores value and copies the call, flag, context
     * and name.
     */
    override fun create(l: Resumable, value: Any?): Resumable {
        return when (variant) {
            0 -> {
                val block = PreferencesCallContinuation(saved as IntBox, owner as DataStoreCore, this.subject, enabled, l)
                block.input = value
                block
            }
            else -> {
                val call = this.input as PlatformChannelHandler
                val context = this.subject as Context
                val name = owner as String
                PreferencesCallContinuation(call, enabled, context, name, l)
            }
        }
    }

    override fun invokeSuspend(o: Any?): Any? {
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        when (variant) {
            0 -> {
                val value = subject
                val store = owner as DataStoreCore
                val counter = saved as IntBox
                if (label == 0 || label == 1) {
                    val block: UpdateBlock
                    val target: IntBox
                    val version: Any?
                    if (label == 0) {
                        KtSupport.throwOnFailure(o)
                        block = input as UpdateBlock
                        val coordinator = store.coordinator()
                        input = block
                        // The counter is kept in a field so it is still available on the label 1
                        // path.
                        spilled = counter
                        label = 1
                        // Increments the coordinator's version atomically; the new number is then
                        // written into the shared counter. Example: version 4 becomes 5, and
                        // counter.value is set to 5.
                        val next: Any = (coordinator.version.value as AtomicInteger).incrementAndGet()
                        if (next === suspended) {
                            return suspended
                        }
                        version = next
                        target = counter
                    } else {
                        target = spilled as IntBox
                        block = input as UpdateBlock
                        KtSupport.throwOnFailure(o)
                        version = o
                    }
                    target.value = (version as Number).toInt()
                    // The fields are cleared before the block runs because nothing after it needs
                    // them.
                    input = null
                    spilled = null
                    label = 2
                    // The block receives this block as continuation and value as its argument; if
                    // it suspends, the resume lands at label 2.
                    if (block.run(this, value) === suspended) {
                        return suspended
                    }
                } else if (label == 2) {
                    KtSupport.throwOnFailure(o)
                } else {
                    Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                if (enabled) {
                    // The cached DataState carries the value, its hash code (or 0 for null), and
                    // the version recorded in the counter.
                    store.cache.update(DataState(value, value?.hashCode() ?: 0, counter.value))
                }
                return UnitValue.INSTANCE
            }
            else -> {
                var allowList: Set<String>?
                val prefix: String
                // Starts as o and later holds the snapshot read from the store.
                var current: Any? = o
                if (label == 0) {
                    KtSupport.throwOnFailure(o)
                    val call = input as PlatformChannelHandler
                    // An absent keys list leaves allowList null, which means no key restriction; a
                    // given list becomes a set.
                    val keys = call.getValue("keys") as List<String>?
                    allowList = if (keys != null) {
                        CollectionConversions.toSet(keys)
                    } else {
                        null
                    }
                    val keyPrefix = call.getValue("keyPrefix") as String?
                    prefix = keyPrefix ?: ""
                    val key = call.getValue("key") as String?
                    val encoded = call.getValue("value") as String?
                    if (enabled) {
                        // Opens the preferences file named by owner as private.
                        val preferences = (subject as Context).getSharedPreferences(owner as String, Context.MODE_PRIVATE)
                        // read returns a map of encoded values; every other method name falls
                        // through to the edit path below.
                        if ((call.channel as String) == "preferences.read") {
                            val all = preferences.all
                            val pairs = ArrayList<KeyValue>()
                            for ((entryKey, entryValue) in all) {
                                var pair: KeyValue? = null
                                if (matchesKeyFilter(prefix, entryKey, allowList)) {
                                    // Without an explicit key list only the supported value types are returned.
                                    val unsupported = allowList == null && entryValue !is Boolean && entryValue !is Long
                                            && entryValue !is String && entryValue !is Double
                                    if (!unsupported) {
                                        // Entries for which encodeValue returns null are left out
                                        // of the map.
                                        val text = PreferencesStore.encodeValue(entryValue)
                                        if (text != null) {
                                            pair = KeyValue(entryKey, text)
                                        }
                                    }
                                }
                                if (pair != null) {
                                    pairs.add(pair)
                                }
                            }
                            return MapConversions.toMap(pairs)
                        }
                        val editor = preferences.edit()
                        // Without a key list, clear removes every key of a supported type that
                        // starts with the prefix. With a list, it removes only the listed keys
                        // that start with the prefix.
                        if ((call.channel as String) == "preferences.clear") {
                            if (allowList == null) {
                                val all = preferences.all
                                val supported = LinkedHashMap<String, Any?>()
                                for ((entryKey, entryValue) in all) {
                                    if (entryValue !is Boolean && entryValue !is Long
                                        && entryValue !is String && entryValue !is Double
                                    ) {
                                        continue
                                    }
                                    supported.put(entryKey, entryValue)
                                }
                                allowList = supported.keys
                            }
                            val matching = ArrayList<String>()
                            for (candidate in allowList) {
                                if (StringChecks.startsWith(candidate, prefix)) {
                                    matching.add(candidate)
                                }
                            }
                            for (name in matching) {
                                editor.remove(name)
                            }
                        } else {
                            // Any method other than read and clear is treated as a write and needs
                            // both key and encoded value. A missing one reports an illegal state
                            // and returns null.
                            if (key == null) {
                                Checks.illegalState("Required value was null.")
                                return null
                            }
                            if (encoded == null) {
                                Checks.illegalState("Required value was null.")
                                return null
                            }
                            // The first character tells the stored type.
                            val kind = encoded[0]
                            // Example: "b1" stores true, and any other value starting with b
                            // stores false. "i42" stores the long 42, and non-numeric text after i
                            // throws NumberFormatException. Any other leading character goes
                            // through decodeValue and is stored as a string.
                            if (kind != 'b') {
                                if (kind != 'i') {
                                    editor.putString(key, PreferencesStore.decodeValue(encoded))
                                } else {
                                    editor.putLong(key, java.lang.Long.parseLong(encoded.substring(1)))
                                }
                            } else {
                                editor.putBoolean(key, encoded == "b1")
                            }
                        }
                        // commit writes synchronously and returns whether it succeeded; a
                        // successful write answers null.
                        if (editor.commit()) {
                            return null
                        }
                        Checks.illegalState("Android could not persist preferences")
                        return null
                    }
                    // The store map is guarded by the PreferencesStore instance lock, so at most
                    // one store is created per file path.
                    val storeLock = PreferencesStore.INSTANCE
                    val context = subject as Context
                    val name = owner as String
                    val dataStore = synchronized(storeLock) {
                        // Example: the name "settings" maps to datastore/settings.preferences_pb
                        // inside the application context's files directory.
                        val fileName = name + ".preferences_pb"
                        val file = File(context.applicationContext.filesDir, "datastore/" + fileName)
                        val stores = PreferencesStore.stores
                        val path = file.absolutePath
                        var existing = stores.get(path)
                        if (existing == null) {
                            existing = Helpers.createStore(FileProducer(0, file))
                            stores.put(path, existing)
                        }
                        existing as KeyValueStore
                    }
                    // Write and clear go through update with a WriteTask holding the call,
                    // filters, key and encoded value. Label 2 resumes after it and returns null.
                    if ((call.channel as String) != "preferences.read") {
                        val writeTask = WriteTask(call, allowList, prefix, key, encoded, null)
                        spilled = null
                        saved = null
                        label = 2
                        if (dataStore.update(SuspendTask(writeTask, null, 7), this) !== suspended) {
                            return null
                        }
                        return suspended
                    }
                    val data = dataStore.data
                    // allowList and prefix are saved because the filter below runs after the read,
                    // which may suspend at label 1.
                    spilled = allowList
                    saved = prefix
                    label = 1
                    // Waits for the first snapshot of the store's data flow; a resume continues at
                    // label 1 with the snapshot in o.
                    current = FlowOps.first(data, this)
                    if (current === suspended) {
                        return suspended
                    }
                } else {
                    if (label != 1) {
                        if (label == 2) {
                            KtSupport.throwOnFailure(o)
                            return null
                        }
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    prefix = saved as String
                    allowList = spilled as Set<String>?
                    KtSupport.throwOnFailure(o)
                }
                // Unlike the SharedPreferences path, no value-type check is done here; only the
                // key filter and encodeValue decide which entries are returned.
                val map = (current as PreferencesSnapshot).asMap()
                val pairs = ArrayList<KeyValue>()
                for ((entryKey, entryValue) in map) {
                    val preferenceKey = entryKey as PreferenceKey
                    var pair: KeyValue? = null
                    if (matchesKeyFilter(prefix, preferenceKey.name, allowList)) {
                        val text = PreferencesStore.encodeValue(entryValue)
                        if (text != null) {
                            pair = KeyValue(preferenceKey.name, text)
                        }
                    }
                    if (pair != null) {
                        pairs.add(pair)
                    }
                }
                return MapConversions.toMap(pairs)
            }
        }
    }

    /**
     * Variant 0 captures the shared counter, the store, the value for the update block and the
     * cache flag.
     */
    constructor(counter: IntBox, store: DataStoreCore, value: Any?, enabled: Boolean, l: Resumable) : super(2, l) {
        variant = 0
        saved = counter
        owner = store
        subject = value
        this.enabled = enabled
    }
}
