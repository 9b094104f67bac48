/*
 * Android side of a Flutter file plugin, serving method calls on the "com.abandoft.file_kit"
 * channel. Document operations are wrapped in DocumentCall with an operation number and queued on
 * one background thread. Dialog calls build a Storage Access Framework intent, remember the call
 * in pendingPick and start it with request code 50761. onActivityResult then hands the returned
 * URIs to PickResultTask on that same thread, or posts PickCancelTask to the main thread. Files
 * copied into the cache are recorded in importedPaths, so releaseFile deletes only those copies.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileKitPlugin implements FlutterPlugin, ActivityAware, CallHandler, ActivityResultListener {
    /**
     * Bound to the main looper; a cancelled dialog's answer is posted here so the reply runs on
     * the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so background operations run one at a time in the order they are
     * submitted. For example, an openDocumentRead is queued ahead of a readDocumentChunk sent
     * after it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Synchronized because it is filled by copyToCache and drained by releaseFile. It holds
     * absolute paths of cache copies and nothing else, which limits what releaseFile may delete.
     */
    public final Set importedPaths = Collections.synchronizedSet(new HashSet<>());
    public final HashMap openStreams = new HashMap<>();
    /**
     * Non-null while a file dialog is open. This single slot is why onMethodCall refuses a second
     * dialog with BUSY.
     */
    public PlatformChannelHandler pendingPick;
    public Context context;
    public NamedChannel channel;
    public ActivityBinding activityBinding;
    public long counter;

    @Override
    public final void onAttachedToEngine(NamedChannel binding) {
        context = binding.context;
        channel = new NamedChannel(binding.messenger, "com.abandoft.file_kit");
        channel.setHandler(this);
    }

    @Override
    public final void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        // The integer selects the operation inside DocumentCall and must stay in step with
        // it.
        switch ((String) call.channel) {
            case "listDirectory":
                runInBackground(result, new DocumentCall(this, call, 8));
                break;
            case "closeDocumentRead":
                runInBackground(result, new DocumentCall(this, call, 4));
                break;
            case "releasePickedFiles":
                runInBackground(result, new DocumentCall(this, call, 9));
                break;
            case "readDocumentChunk":
                runInBackground(result, new DocumentCall(this, call, 3));
                break;
            case "openDocumentRead":
                runInBackground(result, new DocumentCall(this, call, 2));
                break;
            case "installDocumentFiles":
                runInBackground(result, new DocumentCall(this, call, 6));
                break;
            case "createDocumentFolder":
                runInBackground(result, new DocumentCall(this, call, 5));
                break;
            case "documentInfo":
                runInBackground(result, new DocumentCall(this, call, 7));
                break;
            case "materialize":
                runInBackground(result, new DocumentCall(this, call, 0));
                break;
            case "copyFile":
                runInBackground(result, new DocumentCall(this, call, 1));
                break;
            case "openFiles":
            case "getSaveLocation":
            case "getDirectoryPaths":
            case "saveFile":
                // Only one dialog may be open, because its result is delivered through the single
                // pendingPick slot.
                if (pendingPick != null) {
                    result.error("BUSY", "Another file dialog is open.", null);
                    return;
                }
                if (activityBinding == null) {
                    result.error("NO_ACTIVITY", "No foreground activity.", null);
                    return;
                }

                try {
                    Intent intent;
                    switch ((String) call.channel) {
                        case "getDirectoryPaths":
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            break;
                        case "openFiles":
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE);
                            List mimeTypes = collectMimeTypes(call);
                            intent.setType(mimeTypes.size() != 1 ? "*/*"
                                    : (String) mimeTypes.get(0));
                            if (mimeTypes.size() > 1) {
                                intent.putExtra(Intent.EXTRA_MIME_TYPES,
                                        (String[]) mimeTypes.toArray(new String[0]));
                            }
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                                    Boolean.TRUE.equals(call.getValue("multiple")));
                            break;
                        default:
                            // Reached for getSaveLocation and saveFile, which both open a
                            // create-document dialog titled with the file name.
                            String fileName;
                            String name = (String) call.getValue("fileName");
                            fileName = name == null ? "untitled" : name;
                            validateFileName(fileName);
                            // Only saveFile needs the source to exist, and it is checked before
                            // the dialog opens. A missing sourcePath makes the File constructor
                            // throw NullPointerException, which the catch below reports.
                            if (((String) call.channel).equals("saveFile") &&
                                    !new File((String) call.getValue("sourcePath")).isFile()) {
                                throw new IOException("Source file is unavailable.");
                            }
                            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE);
                            // The type comes from the text after the last dot. For example,
                            // "Report.PDF" looks up "pdf", while a name with no dot, or an unknown
                            // extension, falls back to application/octet-stream.
                            int separator = fileName.lastIndexOf('.');
                            String mimeType = separator < 0 ? null
                                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                            fileName.substring(separator + 1).toLowerCase(Locale.ROOT));
                            intent.setType(mimeType == null ? "application/octet-stream" : mimeType)
                                    .putExtra(Intent.EXTRA_TITLE, fileName);
                            break;
                    }

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    String initialPath = (String) call.getValue("initialDirectory");
                    // EXTRA_INITIAL_URI exists only from API 26. A path that toStorageUri cannot
                    // map is simply left out, rather than failing the call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && initialPath != null) {
                        Uri initialUri = toStorageUri(initialPath);
                        if (initialUri != null) {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
                        }
                    }

                    // Holds both the call and its result. Later code reads them back as
                    // pending.channel and pending.state. It is set before the activity starts so
                    // that a result can find it, and the catch below clears it again.
                    pendingPick = new PlatformChannelHandler(call, result, 8, false);
                    ((Activity) activityBinding.activity).startActivityForResult(intent, 50761);
                } catch (Exception failure) {
                    pendingPick = null;
                    sendError(result, "PICKER", failure);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false for other request codes leaves their results to other listeners.
        if (requestCode != 50761 || pendingPick == null) {
            return false;
        }

        PlatformChannelHandler pending = pendingPick;
        PlatformChannelHandler call = (PlatformChannelHandler) pending.channel;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList uris = new ArrayList<>();
            // A multiple selection arrives as ClipData, and a single one arrives in getData. A
            // result with neither still reaches PickResultTask, with an empty list.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }

            // Only the read and write grant bits are passed on. The task receives them along with
            // the URIs.
            int grantFlags = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            PickResultTask task = new PickResultTask(this, pending, uris, grantFlags);
            // Processing the picked URIs may copy whole files, so it runs on the worker thread
            // instead of the main thread.
            executor.execute(task);
            return true;
        }

        // A cancelled open or directory picker answers with an empty list, a save dialog with null.
        List emptyResult = ((String) call.channel).equals("openFiles") ||
                ((String) call.channel).equals("getDirectoryPaths") ? Collections.EMPTY_LIST : null;
        // Posted rather than answered inline, so the reply still goes out through the main-thread
        // handler.
        PickCancelTask task = new PickCancelTask(this, pending, null, emptyResult, 2);
        mainHandler.post(task);
        return true;
    }

    @Override
    public final void onAttachedToActivity(ActivityBinding binding) {
        activityBinding = binding;
        // Registering here is what lets onActivityResult receive the picker's result.
        binding.activityResultListeners.add(this);
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public final void onDetachedFromActivity() {
        // Leaving the activity for good fails any open dialog with ACTIVITY_GONE, so the waiting
        // Dart call still gets an answer.
        if (activityBinding != null) {
            activityBinding.activityResultListeners.remove(this);
        }
        activityBinding = null;
        if (pendingPick != null) {
            PlatformChannelHandler pending = pendingPick;
            pendingPick = null;
            ((MethodResult) pending.state).error("ACTIVITY_GONE", "File dialog closed with the activity.", null);
        }
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        // Unlike onDetachedFromActivity(), this leaves any pending dialog in place.
        if (activityBinding != null) {
            // The dialog result can still arrive after onReattachedToActivityForConfigChanges
            // registers the listener again, because pendingPick is kept.
            activityBinding.activityResultListeners.remove(this);
        }
        activityBinding = null;
    }

    @Override
    public final void onDetachedFromEngine(NamedChannel binding) {
        // Fails an open dialog the same way onDetachedFromActivity does, before the channel is
        // dropped.
        if (pendingPick != null) {
            PlatformChannelHandler pending = pendingPick;
            pendingPick = null;
            ((MethodResult) pending.state).error("ACTIVITY_GONE", "File dialog closed with the activity.", null);
        }
        channel.setHandler(null);
        channel = null;
        // Queued on the single worker thread, so it runs only after background work already
        // submitted.
        DispatchTask task = new DispatchTask(7, this);
        executor.execute(task);
    }

    /**
     * Copies a local file into a document. Mode "wt" truncates the destination first, so a longer
     * old file leaves no trailing bytes. The copy streams through a 1 MiB buffer and sums each
     * read. If that sum differs from the source length measured afterwards, for example because
     * the file changed during the copy, the copy fails.
     */
    public final void copyFileTo(Uri destination, String sourcePath) throws IOException {
        File source = new File(sourcePath);
        try (InputStream input = new FileInputStream(source)) {
            try (OutputStream output = context.getContentResolver().openOutputStream(destination, "wt")) {
                if (output == null) {
                    throw new IOException("Cannot open destination document.");
                }
                byte[] buffer = new byte[1 << 20];
                long copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    copied += read;
                }
                output.flush();
                if (copied != source.length()) {
                    throw new IOException("Incomplete file copy.");
                }
            }
        }
    }

    /**
     * Returns null when the query yields no row or access is denied. Otherwise it returns name and
     * isDirectory, plus size only when non-negative and modifiedMillis only when above zero, so 0
     * reads as unknown. canRead is present only when checkReadable is set. A file is judged
     * readable by actually opening it, and the stream is closed at once by the try block.
     */
    public final HashMap getDocumentInfo(boolean checkReadable, Uri uri) throws IOException {
        Uri documentUri = toDocumentUri(uri);
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(documentUri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            int nameIndex = cursor.getColumnIndex("_display_name");
            HashMap info = new HashMap<>();
            info.put("name", nameIndex < 0 ? null : cursor.getString(nameIndex));
            boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR
                    .equals(resolver.getType(documentUri));
            info.put("isDirectory", isDirectory);
            int sizeIndex = cursor.getColumnIndex("_size");
            int modifiedIndex = cursor.getColumnIndex("last_modified");
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex) && cursor.getLong(sizeIndex) >= 0) {
                info.put("size", cursor.getLong(sizeIndex));
            }
            if (modifiedIndex >= 0 && !cursor.isNull(modifiedIndex) && cursor.getLong(modifiedIndex) > 0) {
                info.put("modifiedMillis", cursor.getLong(modifiedIndex));
            }

            // Readability is only probed when requested.
            if (checkReadable) {
                if (isDirectory) {
                    info.put("canRead", true);
                } else {
                    try (InputStream input = resolver.openInputStream(documentUri)) {
                        info.put("canRead", input != null);
                    } catch (FileNotFoundException | SecurityException denied) {
                        info.put("canRead", false);
                    }
                }
            }
            return info;
        } catch (SecurityException denied) {
            return null;
        }
    }

    /**
     * Children of a document inside a picked tree are addressed through the tree URI, while others
     * use the plain authority form. The tree case is detected by a first path segment of "tree".
     * Cursor indexes 0, 1 and 2 follow the order of the projection. A null cursor is an error,
     * whereas an empty cursor gives an empty list.
     */
    public final ArrayList listChildDocuments(Uri selected) throws IOException {
        Uri documentUri = toDocumentUri(selected);
        String documentId = DocumentsContract.getDocumentId(documentUri);
        boolean treeUri = "tree".equals(documentUri.getPathSegments().get(0));
        Uri childrenUri = treeUri
                ? DocumentsContract.buildChildDocumentsUriUsingTree(documentUri, documentId)
                : DocumentsContract.buildChildDocumentsUri(documentUri.getAuthority(), documentId);
        String[] columns = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        ArrayList children = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(childrenUri, columns, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Cannot list selected directory");
            }
            while (cursor.moveToNext()) {
                String childId = cursor.getString(0);
                Uri childUri = treeUri
                        ? DocumentsContract.buildDocumentUriUsingTree(documentUri, childId)
                        : DocumentsContract.buildDocumentUri(documentUri.getAuthority(), childId);
                HashMap child = new HashMap<>();
                child.put("uri", childUri.toString());
                child.put("name", cursor.getString(1));
                child.put("mimeType", cursor.getString(2));
                child.put("isDirectory", DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)));
                children.add(child);
            }
        }
        return children;
    }

    /**
     * Each import gets its own random folder under the cache, so two picks named "photo.jpg" never
     * overwrite each other. The display name falls back to "document". If the folder cannot be
     * created, the method returns null after logging. On a copy failure it removes the partial
     * file and folder, then rethrows.
     */
    public final String copyToCache(Uri uri) throws IOException {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        if (name == null || name.isEmpty()) {
            name = "document";
        }
        validateFileName(name);

        File directory = new File(context.getCacheDir(), "file_kit_pick_" + UUID.randomUUID());
        if (!directory.mkdir()) {
            ErrorUtil.log("Cannot create import cache.");
            return null;
        }
        File destination = new File(directory, name);
        try (InputStream input = context.getContentResolver().openInputStream(uri);
                FileOutputStream output = new FileOutputStream(destination)) {
            if (input == null) {
                throw new IOException("Cannot open selected document.");
            }
            byte[] buffer = new byte[1 << 20];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // The data is synced to disk before the path is recorded, so importedPaths only ever
            // lists complete copies.
            output.getFD().sync();
            importedPaths.add(destination.getAbsolutePath());
            return destination.getAbsolutePath();
        } catch (Exception failure) {
            destination.delete();
            directory.delete();
            throw failure;
        }
    }

    /**
     * Only primary external-storage trees are resolved. The 8 characters of "primary:" are
     * dropped, so "primary:Download" becomes the Download folder under the storage root. Canonical
     * paths catch ids such as "primary:../x" that resolve outside the root, and those return null,
     * as does an unreadable directory.
     */
    public final String resolveFilePath(Uri uri) throws IOException {
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) {
            return null;
        }

        String documentId = DocumentsContract.getTreeDocumentId(uri);
        if (!documentId.startsWith("primary:")) {
            return null;
        }

        File root = Environment.getExternalStorageDirectory().getCanonicalFile();
        File file = new File(root, documentId.substring(8)).getCanonicalFile();
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
            return null;
        }

        String[] names = file.list();
        if (names == null) {
            return null;
        }

        // The direct path is only used when it shows every entry of the document tree.
        Set expectedNames = new HashSet<>(Arrays.asList(names));
        try {
            for (Object child : listChildDocuments(uri)) {
                if (!expectedNames.contains(((Map) child).get("name"))) {
                    return null;
                }
            }
            return file.getPath();
        } catch (IOException | SecurityException couldNotList) {
            return null;
        }
    }

    /**
     * Paths not produced by copyToCache are ignored. The parent folder is removed only after the
     * file itself is deleted, and deleting the folder succeeds only if it is then empty.
     */
    public final void releaseFile(String path) {
        if (importedPaths.remove(path)) {
            File file = new File(path);
            if (file.delete()) {
                file.getParentFile().delete();
            }
        }
    }

    public final void runInBackground(MethodResult result, Callable callable) {
        // Pairs the operation with its result object and queues it on the single worker thread.
        BackgroundTask task = new BackgroundTask(this, callable, result, 0);
        executor.execute(task);
    }

    public static boolean matchesFileType(PlatformChannelHandler call, String name,
            String mimeType) {
        List<Map> groups = (List<Map>) call.getValue("groups");
        if (groups == null || groups.isEmpty()) {
            return true;
        }

        String fileName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        for (Map group : groups) {
            List mimeTypes = (List) group.get("mimeTypes");
            List extensions = (List) group.get("extensions");
            if ((mimeTypes == null || mimeTypes.isEmpty()) &&
                    (extensions == null || extensions.isEmpty())) {
                return true;
            }
            if (mimeTypes != null) {
                for (Object accepted : mimeTypes) {
                    String acceptedType = accepted.toString();
                    if ("*/*".equals(acceptedType) || mimeType != null &&
                            ClipDescription.compareMimeTypes(Intent.normalizeMimeType(mimeType),
                                    acceptedType.toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
            }
            if (extensions != null) {
                for (Object extension : extensions) {
                    String normalizedExtension = extension.toString().toLowerCase(Locale.ROOT);
                    if (fileName.endsWith("." + normalizedExtension)) {
                        return true;
                    }
                    String mappedMimeType = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(normalizedExtension);
                    if (mappedMimeType != null && mappedMimeType.equalsIgnoreCase(mimeType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static Uri toDocumentUri(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        // Only a bare tree URI, with exactly the two segments "tree" and an id, becomes the
        // document URI of the tree's root. Any other URI is returned unchanged.
        return pathSegments.size() != 2 || !"tree".equals(pathSegments.get(0))
                ? uri
                : DocumentsContract.buildDocumentUriUsingTree(
                        uri, DocumentsContract.getTreeDocumentId(uri));
    }

    // Maps a path on primary external storage to its externalstorage document URI.
    public static Uri toStorageUri(String path) throws IOException {
        // Content URIs are only normalised. Paths without a scheme, or with "file", are used as
        // given, and relative paths or other schemes give null. If the storage root were
        // /storage/emulated/0, then /storage/emulated/0/Download would map to id
        // "primary:Download", and the root itself to "primary:".
        Uri uri = Uri.parse(path);
        if ("content".equals(uri.getScheme())) {
            return toDocumentUri(uri);
        }

        String filePath = uri.getScheme() == null || "file".equals(uri.getScheme())
                ? (uri.getScheme() == null ? path : uri.getPath())
                : null;
        if (filePath == null || !new File(filePath).isAbsolute()) {
            return null;
        }

        String canonicalPath = new File(filePath).getCanonicalPath();
        String basePath = Environment.getExternalStorageDirectory().getCanonicalPath();
        if (canonicalPath.equals(basePath) || canonicalPath.startsWith(basePath + File.separator)) {
            String relativePath = canonicalPath.equals(basePath) ? ""
                    : canonicalPath.substring(basePath.length() + 1);
            return DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents", "primary:" + relativePath);
        }
        return null;
    }

    public static List collectMimeTypes(PlatformChannelHandler call) {
        List<Map> groups = (List<Map>) call.getValue("groups");
        Set mimeTypes = new LinkedHashSet<>();
        if (groups != null) {
            for (Map group : groups) {
                List mimeTypes2 = (List) group.get("mimeTypes");
                List extensions = (List) group.get("extensions");
                if ((mimeTypes2 == null || mimeTypes2.isEmpty()) &&
                        (extensions == null || extensions.isEmpty())) {
                    return Collections.EMPTY_LIST;
                }
                if (mimeTypes2 != null) {
                    for (Object mimeType : mimeTypes2) {
                        mimeTypes.add(mimeType.toString());
                    }
                }
                if (extensions != null) {
                    for (Object extension : extensions) {
                        String mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(extension.toString().toLowerCase(Locale.ROOT));
                        if (mimeType == null) {
                            return Collections.EMPTY_LIST;
                        }
                        mimeTypes.add(mimeType);
                    }
                }
            }
        }
        return new ArrayList<>(mimeTypes);
    }

    public static void validateFileName(String fileName) {
        // The pattern looks for a slash, a backslash or a control character from 0x00 to 0x1f.
        // Names that match, as well as empty, "." and "..", are reported through ErrorUtil.reject.
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..") ||
                fileName.matches(".*[\\\\/\\x00-\\x1f].*")) {
            ErrorUtil.reject("Invalid file name.");
        }
    }

    public static void sendError(MethodResult result, String code, Exception cause) {
        // A SecurityException always maps to PERMISSION_DENIED. Other exceptions get the code
        // prefixed, so "PICKER" becomes "FILE_PICKER". The exception's simple class name is sent
        // as details.
        String errorCode = cause instanceof SecurityException ? "PERMISSION_DENIED" : "FILE_".concat(code);
        result.error(errorCode, cause.getMessage(), cause.getClass().getSimpleName());
    }
}
