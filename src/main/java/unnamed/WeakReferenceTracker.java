/*
 * Keeps four maps in step: identifiers weakly keyed by instance, weak references by identifier,
 * strong references by identifier, and identifiers by reference. addInstance fills all four.
 * remove drops only the strong entry, so the object can still be looked up until it is collected.
 * A cleanup loop on the main looper drains the reference queue every three seconds and sends each
 * collected identifier over removeChannel.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * The pigeon instance manager: identifiers of the objects Dart and the host share. Dart creates
 * identifiers below 65536, the host from 65536 on. A strong reference keeps an object until Dart
 * releases it; once it is collected, Dart is told to drop its copy.
 */
public final class WeakReferenceTracker {
    private static final long MIN_HOST_CREATED_IDENTIFIER = 65536;
    private static final long CLEANUP_DELAY_MS = 3000;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable cleanupTask = this::releaseCollectedInstances;
    public boolean closed;
    private final WeakHashMap<Object, Long> identifiers = new WeakHashMap<>();
    private final HashMap<Long, WeakReference<Object>> weakInstances = new HashMap<>();
    private final HashMap<Long, Object> strongInstances = new HashMap<>();
    private final HashMap<Reference<?>, Long> referenceIdentifiers = new HashMap<>();
    private final ReferenceQueue<Object> collected = new ReferenceQueue<>();
    private final ApiChannel removeChannel;
    /**
     * Each addHostCreatedInstance takes the next value, so the first two host objects get 65536
     * and 65537.
     */
    private long nextIdentifier = MIN_HOST_CREATED_IDENTIFIER;

    public WeakReferenceTracker(Messenger messenger) {
        removeChannel = new ApiChannel(messenger, PigeonSetup.PREFIX + "PigeonInternalInstanceManager.removeStrongReference",
                PigeonPlatformHolder.companion.codec);
        // Starts the cleanup loop; releaseCollectedInstances reposts itself, so it keeps running
        // every 3000 ms.
        handler.postDelayed(cleanupTask, CLEANUP_DELAY_MS);
    }

    public Object remove(long identifier) {
        warnIfClosed();
        // Drops only the strong reference and returns it, or null. The weak mapping stays, so
        // getInstance still finds the object while it lives.
        return strongInstances.remove(identifier);
    }

    public Long getIdentifierForStrongReference(Object instance) {
        warnIfClosed();
        // A known instance is held strongly again, even one whose strong entry was removed; an
        // unknown instance gives null and adds nothing.
        Long identifier = identifiers.get(instance);
        if (identifier != null) {
            strongInstances.put(identifier, instance);
        }
        return identifier;
    }

    public void addDartCreatedInstance(Object instance, long identifier) {
        warnIfClosed();
        addInstance(instance, identifier);
    }

    public long addHostCreatedInstance(Object instance) {
        warnIfClosed();
        // Membership follows the WeakHashMap's equals and hashCode, so an equal but distinct
        // object counts as already added.
        if (containsInstance(instance)) {
            throw new IllegalArgumentException("Instance of " + instance.getClass() + " has already been added.");
        }
        long identifier = nextIdentifier++;
        addInstance(instance, identifier);
        return identifier;
    }

    public Object getInstance(long identifier) {
        warnIfClosed();
        WeakReference<Object> reference = weakInstances.get(identifier);
        // Null both for an unknown identifier and for one whose object was collected but not yet
        // drained by the cleanup.
        return reference == null ? null : reference.get();
    }

    public boolean containsInstance(Object instance) {
        warnIfClosed();
        return identifiers.containsKey(instance);
    }

    /**
     * Empties all four maps; references that reach the queue afterwards find no identifier in
     * referenceIdentifiers and are skipped by the cleanup.
     */
    public void clear() {
        identifiers.clear();
        weakInstances.clear();
        strongInstances.clear();
        referenceIdentifiers.clear();
    }

    private void addInstance(Object instance, long identifier) {
        if (identifier < 0) {
            throw new IllegalArgumentException("Identifier must be >= 0: " + identifier);
        }
        // This also rejects an identifier whose object was collected but whose entry the cleanup
        // has not yet drained.
        if (weakInstances.containsKey(identifier)) {
            throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        }
        // Registering the reference with the queue is what lets the cleanup find it once the
        // object is collected.
        WeakReference<Object> reference = new WeakReference<>(instance, collected);
        identifiers.put(instance, identifier);
        weakInstances.put(identifier, reference);
        referenceIdentifiers.put(reference, identifier);
        strongInstances.put(identifier, instance);
    }

    private void releaseCollectedInstances() {
        Reference<?> reference;
        while ((reference = collected.poll()) != null) {
            // A null identifier means the maps were cleared since this reference was made, so
            // nothing is sent for it.
            Long identifier = referenceIdentifiers.remove(reference);
            if (identifier != null) {
                weakInstances.remove(identifier);
                strongInstances.remove(identifier);
                // The identifier is sent as a one-element list to removeStrongReference on the
                // Dart side.
                removeChannel.send(Collections.singletonList(identifier), reply -> {
                    // A reply counts as a failure unless it is a list of at most one element;
                    // failures are only logged.
                    if (!(reply instanceof List) || ((List<?>) reply).size() > 1) {
                        Log.e("PigeonInstanceManager", "Failed to remove Dart strong reference with identifier: " + identifier);
                    }
                });
            }
        }
        handler.postDelayed(cleanupTask, CLEANUP_DELAY_MS);
    }

    private void warnIfClosed() {
        // Only warns: every method that calls this still carries on after closed is set.
        if (closed) {
            Log.w("PigeonInstanceManager", "The manager was used after calls to the PigeonFinalizationListener has been stopped.");
        }
    }
}
