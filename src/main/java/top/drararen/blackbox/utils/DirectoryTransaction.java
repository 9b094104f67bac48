/*
 * Installs a directory atomically: content is built in a staging folder, then swapped into place,
 * tracked by a journal directory beside the target and named after it. The constructor first
 * recovers any leftover journal. Callers fill staging(), call activate() to move the old target
 * into backup and staging into the target, then call commit(). Marker files record how far a swap
 * got, so recover() can roll back after a crash or when close() runs without a commit.
 */
package top.drararen.blackbox.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.ErrorUtil;
import unnamed.FileErrors;

public final class DirectoryTransaction implements AutoCloseable {
    private final File target;
    private final File journal;
    private final File backup;
    private final File staging;
    /**
     * Set only by commit(); close() rolls back while it is false.
     */
    private boolean committed;

    public DirectoryTransaction(File target) {
        try {
            this.target = target.getCanonicalFile();
            journal = journalFor(this.target);
            // Clears any journal left by an earlier run at the same path, so mkdirs below starts
            // from an empty journal.
            recover(this.target);
            backup = new File(journal, "backup");
            staging = new File(journal, "stage");
            if (!staging.mkdirs()) ErrorUtil.fail("Cannot create installation staging directory");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static File journalFor(File target) {
        return new File(target.getParentFile(), ".vaos-txn-" + target.getName());
    }

    public File staging() {
        return staging;
    }

    public void activate() throws IOException {
        // A crash after this move but before the marker leaves a backup, which recover() restores
        // even without the marker.
        if (target.exists()) move(target, backup);
        // Lets recover() delete the target when there was no backup to restore.
        marker(new File(journal, "activated"));
        move(staging, target);
    }

    public void commit() throws IOException {
        // Once this marker exists, recover() keeps the new target and only deletes the journal.
        marker(new File(journal, "committed"));
        committed = true;
        try {
            remove(journal);
        } catch (Exception e) {
            // remove() rethrows I/O failures unchecked; cleanup after commit may fail silently
            if (!(e instanceof IOException)) throw e;
        }
    }

    @Override
    public void close() {
        if (!committed) recover(target);
    }

    public static void recover(File target) {
        File journal = journalFor(target);
        if (!journal.exists()) return;
        File backup = new File(journal, "backup");
        // Example: a crash after activate() on a fresh install leaves the activated marker but no
        // backup, so the half-installed target is deleted.
        if (!new File(journal, "committed").exists()) {
            if (backup.exists()) {
                remove(target);
                move(backup, target);
            } else if (new File(journal, "activated").exists()) {
                remove(target);
            }
        }
        remove(journal);
    }

    public static void recoverChildren(File parent) {
        File[] entries = parent.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (!entry.getName().startsWith(".vaos-txn-")) continue;
            String target = entry.getName().substring(".vaos-txn-".length());
            // Rejects names that would make recover() act on the parent itself or on its parent.
            if (target.isEmpty() || target.equals(".") || target.equals("..")) {
                ErrorUtil.fail("Invalid installation journal");
                return;
            }
            recover(new File(parent, target));
        }
    }

    private static void marker(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
            // Forces the marker to disk so it is durable before the rename that follows.
            out.getFD().sync();
        }
    }

    private static void move(File from, File to) {
        try {
            if (!from.renameTo(to)) throw new IOException("Cannot move " + from + " to " + to);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void remove(File file) {
        try {
            // exists() follows links, so a dangling symbolic link reports false; delete() still
            // removes the link itself.
            if (!file.exists()) {
                file.delete();
                return;
            }
            // Only the parent is canonicalized, so the comparison below differs exactly when the
            // last name component is itself a link.
            File parent = file.getParentFile().getCanonicalFile();
            File normalized = new File(parent, file.getName());
            // Only descend into real directories, never through symbolic links
            if (normalized.equals(normalized.getCanonicalFile()) && file.isDirectory()) {
                File[] children = file.listFiles();
                if (children == null) {
                    FileErrors.fail(file, "Cannot list ");
                    return;
                }
                for (File child : children) remove(child);
            }
            if (!file.delete()) FileErrors.fail(file, "Cannot remove ");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, including checked exceptions, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
