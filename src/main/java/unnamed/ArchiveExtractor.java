/*
 * Extracts a zip archive into a directory under an installed package's data files directory, for
 * the default user or for a named engine instance. The run method resolves the instance from the
 * channel arguments and checks that the relative target path stays under that data directory. It
 * then streams each usable entry into the staging directory of a DirectoryTransaction. The
 * transaction is activated and committed only after every entry passes the path, count, size and
 * checksum checks; any throwable closes the transaction with that error and propagates unchecked.
 * The result is a map holding the target's absolute path and the number of entries extracted.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import top.drararen.blackbox.core.env.BEnvironment;
import top.drararen.blackbox.utils.DirectoryTransaction;

public final class ArchiveExtractor implements Task {
	public final ApkPlugin plugin;

	public final String packageName;

	public final File archive;

	/**
	 * Path below the data files directory; it is rejected if it is absolute, contains "..", or
	 * resolves outside that directory.
	 */
	public final String relativePath;

	/**
	 * Source of the optional instanceId argument read in run.
	 */
	public final PlatformChannelHandler arguments;

	/**
	 * When true, entry names that begin with the prefix found by EngineHelper.findRootPrefix lose
	 * that prefix.
	 */
	public final boolean stripPrefix;

	public ArchiveExtractor(ApkPlugin plugin, String packageName, File archive, String relativePath, PlatformChannelHandler arguments, boolean stripPrefix) {
		super();
		this.plugin = plugin;
		this.packageName = packageName;
		this.archive = archive;
		this.relativePath = relativePath;
		this.arguments = arguments;
		this.stripPrefix = stripPrefix;
	}

	@Override
	public final Object run() {
		try {
			EngineHelper engineHelper = EngineHelper.INSTANCE;
			Context appContext = this.plugin.context;
			// Without a context nothing can be resolved, so the task ends here by throwing.
			if (appContext == null) {
				TaskSupport.fail("context");
				throw null;
			}
			String instanceId = (String) this.arguments.getValue("instanceId");
			String packageName = this.packageName;
			String relativePath = this.relativePath;
			engineHelper.init(appContext);
			// Engine setup has to come before the install check, which also receives the instance
			// id.
			if (!engineHelper.isInstalled(packageName, instanceId, appContext)) {
				ErrorLog.error(packageName.concat(" is not installed."));
				return null;
			}
			EngineInstance instance;
			if (instanceId != null) {
				instance = new PlatformChannelHandler(appContext).loadInstance(instanceId);
			} else {
				instance = null;
			}
			// An instance id that was given but cannot be loaded is an error; it does not fall
			// back to the default user.
			if (instanceId != null && instance == null) {
				ErrorLog.error("Engine instance is not installed");
				return null;
			}
			if (instance != null && !instance.packageName.equals(packageName)) {
				Requirements.fail("Failed requirement.");
				return null;
			}
			// User 0 applies when no instance is named; otherwise the instance's own user id
			// selects the data directory.
			int userId;
			if (instance != null) {
				userId = instance.userId;
			} else {
				userId = 0;
			}
			File target = new File(BEnvironment.getDataFilesDir(packageName, userId), relativePath);
			File canonicalTarget = target.getCanonicalFile();
			// Both sides are canonicalized so symlinks and dot segments cannot pass the prefix
			// test; the separator suffix stops a sibling directory whose name merely starts with
			// the root's name.
			File canonicalRoot = BEnvironment.getDataFilesDir(packageName, userId).getCanonicalFile();
			// The target has to stay inside the instance's data directory.
			if (relativePath.startsWith("/") || TextChecks.contains(relativePath, "..")
					|| !canonicalTarget.getPath().startsWith(canonicalRoot.getPath() + File.separator)) {
				Requirements.fail("Unsafe target relative path: ".concat(relativePath));
				return null;
			}
			// The loop writes only under staging; target is handed over through activate and
			// commit once every entry has passed.
			DirectoryTransaction directoryTransaction = new DirectoryTransaction(target);
			Map result;
			try {
				File staging = directoryTransaction.staging().getCanonicalFile();
				ZipFile zipFile = new ZipFile(archive);
				try {
					// Example: with prefix "pkg/", "pkg/lib/a.so" becomes "lib/a.so", and the
					// entry "pkg/" itself becomes blank and is skipped below.
					String rootPrefix = this.stripPrefix ? EngineHelper.findRootPrefix(zipFile) : "";
					Enumeration zipEntries = zipFile.entries();
					// A single 64 KiB buffer is reused for all entries.
					byte[] buffer = new byte[65536];
					int extracted = 0;
					long totalBytes = 0L;
					while (zipEntries.hasMoreElements()) {
						ZipEntry entry = (ZipEntry) zipEntries.nextElement();
						String name = EngineHelper.entryName(entry);
						// Skip blank names, macOS metadata and entries climbing out of the root.
						if (TextChecks.isBlank(name) || name.startsWith("__MACOSX/") || TextChecks.contains(name, "../")) {
							continue;
						}
						if (rootPrefix.length() > 0 && name.startsWith(rootPrefix)) {
							name = name.substring(rootPrefix.length());
						}
						if (TextChecks.isBlank(name)) {
							continue;
						}
						// Canonicalizing catches escapes the "../" text check misses, such as
						// symlinks; the separator suffix also rejects a name that resolves to
						// staging itself, such as "./".
						File childFile = new File(staging, name).getCanonicalFile();
						if (!childFile.getPath().startsWith(staging.getPath() + File.separator)) {
							throw new IllegalArgumentException(("Unsafe archive entry: " + entry.getName()).toString());
						}
						// Directory entries count too, and the counter rises before the test, so
						// the 100001st accepted entry aborts the whole extraction.
						if (++extracted > 100000) {
							throw new IllegalStateException("Archive contains too many entries");
						}
						if (entry.isDirectory()) {
							// mkdirs returns false when the directory already exists, so
							// isDirectory decides whether that is an error.
							if (!childFile.mkdirs() && !childFile.isDirectory()) {
								throw new IllegalStateException("Cannot create archive directory");
							}
							continue;
						}
						File parentFile = childFile.getParentFile();
						if (parentFile != null && !parentFile.mkdirs() && !parentFile.isDirectory()) {
							throw new IllegalStateException("Cannot create archive directory");
						}
						CRC32 crc = new CRC32();
						InputStream input = zipFile.getInputStream(entry);
						long written = 0L;
						try {
							FileOutputStream output = new FileOutputStream(childFile);
							try {
								while (true) {
									int read = input.read(buffer);
									if (read < 0) {
										break;
									}
									written += read;
									totalBytes += read;
									// The limit applies to the running total across all entries,
									// not to each entry, and it is checked before the chunk is
									// written.
									if (totalBytes > 17179869184L) {
										throw new IllegalStateException("Archive exceeds extraction limit");
									}
									output.write(buffer, 0, read);
									crc.update(buffer, 0, read);
								}
								// Forces the written bytes to the storage device before the stream
								// closes and the transaction is later committed.
								output.getFD().sync();
							} catch (Throwable throwable) {
								// On failure each stream is closed with any close error attached
								// as suppressed, and the original throwable is rethrown.
								Closeables.closeSuppressed(output, throwable);
								throw throwable;
							}
							output.close();
						} catch (Throwable throwable) {
							Closeables.closeSuppressed(input, throwable);
							throw throwable;
						}
						input.close();
						// ZipEntry reports -1 for an unknown size or CRC, so each check runs only
						// when the archive records that value.
						if (entry.getSize() >= 0L && written != entry.getSize()) {
							throw new IllegalStateException(("Archive entry is incomplete: " + entry.getName()).toString());
						}
						if (entry.getCrc() >= 0L && crc.getValue() != entry.getCrc()) {
							throw new IllegalStateException(("Archive entry checksum mismatch: " + entry.getName()).toString());
						}
					}
					// An archive whose entries were all skipped counts as empty and fails before
					// activate.
					if (extracted <= 0) {
						throw new IllegalStateException("Archive is empty");
					}
					directoryTransaction.activate();
					directoryTransaction.commit();
					result = MapBuilder.mapOf(new KeyValue[]{new KeyValue("path", target.getAbsolutePath()), new KeyValue("entriesExtracted", extracted)});
				} catch (Throwable throwable) {
					Closeables.closeSuppressed(zipFile, throwable);
					throw throwable;
				}
				zipFile.close();
			} catch (Throwable throwable) {
				// Both the failure path and the success path close the transaction; only the
				// failure path passes a throwable.
				TaskSupport.closeWithError(directoryTransaction, throwable);
				throw throwable;
			}
			TaskSupport.closeWithError(directoryTransaction, null);
			return result;
		} catch (Throwable throwable) {
			// Checked exceptions escape unchanged even though run does not declare them.
			throw sneakyThrow(throwable);
		}
	}

	// Rethrows checked exceptions without declaring them.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
