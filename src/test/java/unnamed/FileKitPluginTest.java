package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.android.documentsui.DocumentPicker;
import com.android.externalstorage.ExternalStorageProvider;
import com.brinerex.app.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FileKitPluginTest {
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final Object NO_REPLY = new Object();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FileKitPlugin plugin;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory().getCanonicalFile();
        ExternalStorageProvider.register(AUTHORITY, root);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        plugin = (FileKitPlugin) activity.activityBinding.activityResultListeners.iterator().next();
    }

    @Test
    public void dialogsAnswerWithThePickedDocuments() throws Exception {
        write("docs/a.txt", "alpha");
        write("docs/b.png", "png");
        AtomicReference<Object> reply = send("openFiles", "multiple", true,
                "groups", Collections.singletonList(Collections.singletonMap("extensions", Arrays.asList("txt"))));
        DocumentPicker.answer(activity, Activity.RESULT_OK, Arrays.asList(document("docs/a.txt"), document("docs/b.png")));
        List files = (List) result(reply);
        assertEquals(1, files.size());
        Map file = (Map) files.get(0);
        assertEquals("a.txt", file.get("name"));
        assertEquals("text/plain", file.get("mimeType"));
        assertEquals("alpha", read(new File((String) file.get("path"))));

        reply = send("getDirectoryPaths");
        DocumentPicker.answer(activity, Activity.RESULT_OK, Arrays.asList(document("docs")));
        assertEquals(Arrays.asList(new File(root, "docs").getPath()), result(reply));
        // A provider whose files cannot be reached directly answers the tree URI.
        ExternalStorageProvider.register("other.documents", root);
        reply = send("getDirectoryPaths");
        DocumentPicker.answer(activity, Activity.RESULT_OK, Arrays.asList(DocumentsContract.buildDocumentUri("other.documents", "primary:docs")));
        assertEquals(Arrays.asList(DocumentsContract.buildTreeDocumentUri("other.documents", "primary:docs").toString()), result(reply));

        reply = send("getSaveLocation", "fileName", "report.pdf");
        DocumentPicker.answer(activity, Activity.RESULT_OK, Arrays.asList(document("docs")));
        assertEquals(document("docs/report.pdf").toString(), result(reply));

        File source = write("source.bin", "saved bytes");
        reply = send("saveFile", "fileName", "out.txt", "sourcePath", source.getPath());
        DocumentPicker.answer(activity, Activity.RESULT_OK, Arrays.asList(document("docs")));
        assertEquals(document("docs/out.txt").toString(), result(reply));
        assertEquals("saved bytes", read(new File(root, "docs/out.txt")));
    }

    @Test
    public void dialogsCancelRefuseAndStayOneAtATime() throws Exception {
        AtomicReference<Object> open = send("openFiles");
        assertEquals("BUSY", code(result(send("getDirectoryPaths"))));
        DocumentPicker.answer(activity, Activity.RESULT_CANCELED, Collections.emptyList());
        assertEquals(Collections.emptyList(), result(open));
        AtomicReference<Object> save = send("getSaveLocation", "fileName", "a.txt");
        DocumentPicker.answer(activity, Activity.RESULT_CANCELED, Collections.emptyList());
        assertNull(result(save));
        assertEquals("FILE_PICKER", code(result(send("getSaveLocation", "fileName", "../a.txt"))));
        assertEquals("FILE_PICKER", code(result(send("saveFile", "fileName", "a.txt", "sourcePath", "/missing"))));
        plugin.onDetachedFromActivityForConfigChanges();
        assertEquals("NO_ACTIVITY", code(result(send("openFiles"))));
    }

    @Test
    public void documentsAreListedReadCreatedCopiedAndReleased() throws Exception {
        write("docs/a.txt", "0123456789");
        String tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:docs").toString();
        String a = document("docs/a.txt").toString();
        List children = (List) result(send("listDirectory", "uri", tree));
        assertEquals(1, children.size());
        assertEquals("a.txt", ((Map) children.get(0)).get("name"));
        Map info = (Map) result(send("documentInfo", "uri", a, "checkReadable", true));
        assertEquals(10L, ((Number) info.get("size")).longValue());
        assertEquals(true, info.get("canRead"));
        assertNull(result(send("documentInfo", "uri", document("docs/none.txt").toString())));

        Object handle = result(send("openDocumentRead", "uri", a, "start", 2, "end", 7));
        assertEquals("23456", new String((byte[]) result(send("readDocumentChunk", "handle", handle)), StandardCharsets.UTF_8));
        assertNull(result(send("readDocumentChunk", "handle", handle)));
        assertNull(result(send("closeDocumentRead", "handle", handle)));
        assertEquals("FILE_IO", code(result(send("readDocumentChunk", "handle", handle))));

        result(send("createDocumentFolder", "uri", tree, "name", "sub"));
        assertTrue(new File(root, "docs/sub").isDirectory());
        File source = write("source.txt", "xyz");
        assertNull(result(send("copyFile", "destination", a, "sourcePath", source.getPath())));
        assertEquals("xyz", read(new File(root, "docs/a.txt")));
        String copy = (String) result(send("materialize", "uri", a));
        assertEquals("xyz", read(new File(copy)));
        result(send("releasePickedFiles", "paths", Arrays.asList(copy, source.getPath())));
        assertFalse(new File(copy).exists());
        assertTrue(source.exists());
    }

    @Test
    public void installReplacesConfirmedFilesAndRollsBackAFailure() throws Exception {
        write("docs/keep.txt", "old");
        write("docs/same.txt", "old");
        new File(root, "docs/zz").mkdirs();
        write("staging/keep.txt", "new");
        write("staging/same.txt", "new");
        write("staging/dir/x.txt", "x");
        String tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:docs").toString();
        assertEquals(2, result(send("installDocumentFiles", "uri", tree, "staging", new File(root, "staging").getPath(),
                "confirmed", Arrays.asList("keep.txt"))));
        assertEquals("new", read(new File(root, "docs/keep.txt")));
        assertEquals("old", read(new File(root, "docs/same.txt")));
        assertEquals("x", read(new File(root, "docs/dir/x.txt")));

        // "zz" is a file in staging but a folder in the tree: the import fails after a.txt and keep.txt.
        write("broken/a.txt", "a");
        write("broken/keep.txt", "newer");
        write("broken/zz", "z");
        Object failure = result(send("installDocumentFiles", "uri", tree, "staging", new File(root, "broken").getPath(),
                "confirmed", Arrays.asList("keep.txt")));
        assertEquals("FILE_IO", code(failure));
        assertFalse(new File(root, "docs/a.txt").exists());
        assertEquals("new", read(new File(root, "docs/keep.txt")));
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("file_kit_recovery_")).length);
    }

    @Test
    public void detachingFailsTheOpenDialogAndCleansUp() throws Exception {
        write("docs/a.txt", "abc");
        String a = document("docs/a.txt").toString();
        result(send("openDocumentRead", "uri", a, "start", 0));
        String copy = (String) result(send("materialize", "uri", a));
        AtomicReference<Object> open = send("openFiles");
        // A configuration change keeps the dialog for the activity, but the engine goes with it.
        controller.recreate();
        assertEquals("ACTIVITY_GONE", code(result(open)));
        assertTrue(plugin.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(plugin.cache.isEmpty());
        assertFalse(new File(copy).exists());

        activity = controller.get();
        plugin = (FileKitPlugin) activity.activityBinding.activityResultListeners.iterator().next();
        open = send("openFiles");
        controller.pause().stop().destroy();
        assertEquals("ACTIVITY_GONE", code(result(open)));
    }

    @Test
    public void fileTypesStorageUrisAndNames() throws Exception {
        PlatformChannelHandler none = new PlatformChannelHandler(1, new HashMap<>(), "openFiles");
        assertTrue(FileKitPlugin.matchesFileType(none, "a.bin", null));
        PlatformChannelHandler groups = withGroups(group(Arrays.asList("image/*"), null), group(null, Arrays.asList("PDF", "txt")));
        assertTrue(FileKitPlugin.matchesFileType(groups, "x", "image/png"));
        assertTrue(FileKitPlugin.matchesFileType(groups, "Notes.TXT", "application/octet-stream"));
        assertTrue(FileKitPlugin.matchesFileType(groups, "report", "application/pdf"));
        assertFalse(FileKitPlugin.matchesFileType(groups, "a.doc", "application/msword"));
        assertEquals(Arrays.asList("image/*", "application/pdf", "text/plain"), FileKitPlugin.collectMimeTypes(groups));
        assertEquals(Collections.emptyList(), FileKitPlugin.collectMimeTypes(withGroups(group(null, Arrays.asList("nosuchext")))));
        PlatformChannelHandler open = withGroups(group(null, null));
        assertTrue(FileKitPlugin.matchesFileType(open, "a.doc", "application/msword"));

        new File(root, "Download").mkdirs();
        assertEquals(document("Download"), FileKitPlugin.toStorageUri(new File(root, "Download").getPath()));
        assertEquals(document(""), FileKitPlugin.toStorageUri("file://" + root.getPath()));
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:x");
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:x"), FileKitPlugin.toStorageUri(tree.toString()));
        assertNull(FileKitPlugin.toStorageUri("Download"));
        assertNull(FileKitPlugin.toStorageUri(root.getParent()));

        FileKitPlugin.validateFileName("a b.txt");
        for (String bad : new String[] {"", ".", "..", "a/b", "a\\b", "a\u0001b"}) {
            try {
                FileKitPlugin.validateFileName(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    private static Map group(List mimeTypes, List extensions) {
        Map group = new HashMap<>();
        group.put("mimeTypes", mimeTypes);
        group.put("extensions", extensions);
        return group;
    }

    private static PlatformChannelHandler withGroups(Map... groups) {
        return new PlatformChannelHandler(1, Collections.singletonMap("groups", Arrays.asList(groups)), "openFiles");
    }

    private static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
    }

    private File write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The reply is the value, a CodedError, or NO_REPLY yet. */
    private AtomicReference<Object> send(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        AtomicReference<Object> reply = new AtomicReference<>(NO_REPLY);
        activity.engine.send("com.abandoft.file_kit", MethodCodecs.STANDARD.encodeMethodCall(
                new PlatformChannelHandler(1, arguments, method)), bytes -> {
                    try {
                        reply.set(MethodCodecs.STANDARD.decodeEnvelope(bytes));
                    } catch (CodedError e) {
                        reply.set(e);
                    }
                });
        return reply;
    }

    /** Twice, for dialogs answered through the worker. */
    private Object result(AtomicReference<Object> reply) throws Exception {
        for (int i = 0; i < 2; i++) {
            if (plugin.executor.isShutdown()) {
                plugin.executor.awaitTermination(5, TimeUnit.SECONDS);
            } else {
                plugin.executor.submit(() -> { }).get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply", reply.get() != NO_REPLY);
        return reply.get();
    }

    private static String code(Object reply) {
        return ((CodedError) reply).code;
    }
}
