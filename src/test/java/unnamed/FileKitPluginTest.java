package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.android.documentsui.DocumentPicker;
import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileKitPluginTest {
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private AppHarness h;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory().getCanonicalFile();
        ExternalStorageProvider.register(AUTHORITY, root);
        h = new AppHarness();
    }

    private AtomicReference<Object> send(String method, Object... keysAndValues) {
        return h.send("com.abandoft.file_kit", method, AppHarness.args(keysAndValues));
    }

    private Object call(String method, Object... keysAndValues) throws Exception {
        return AppHarness.await(send(method, keysAndValues));
    }

    private String error(String method, Object... keysAndValues) {
        return h.error("com.abandoft.file_kit", method, AppHarness.args(keysAndValues)).code;
    }

    /** Picks the documents at the paths in the open dialog, or cancels it if none, and awaits the answer. */
    private Object pick(AtomicReference<Object> dialog, String... paths) throws Exception {
        DocumentPicker.answer(h.activity, paths.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                List.of(paths).stream().map(FileKitPluginTest::document).toList());
        return AppHarness.await(dialog);
    }

    private static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
    }

    private static String tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path).toString();
    }

    private File write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(root, path).toPath());
    }

    @Test
    public void dialogsAnswerWithThePickedDocuments() throws Exception {
        write("docs/a.txt", "alpha");
        write("docs/b.png", "png");
        List<?> files = (List<?>) pick(send("openFiles", "multiple", true, "groups", List.of(Map.of("extensions", List.of("txt")))), "docs/a.txt", "docs/b.png");
        assertEquals(1, files.size());
        Map<?, ?> file = (Map<?, ?>) files.get(0);
        assertEquals("a.txt text/plain", file.get("name") + " " + file.get("mimeType"));
        assertEquals("alpha", Files.readString(new File((String) file.get("path")).toPath()));

        assertEquals(List.of(new File(root, "docs").getPath()), pick(send("getDirectoryPaths"), "docs"));
        // A provider whose files cannot be reached directly answers the tree URI.
        ExternalStorageProvider.register("other.documents", root);
        AtomicReference<Object> other = send("getDirectoryPaths");
        DocumentPicker.answer(h.activity, Activity.RESULT_OK, List.of(DocumentsContract.buildDocumentUri("other.documents", "primary:docs")));
        assertEquals(List.of(DocumentsContract.buildTreeDocumentUri("other.documents", "primary:docs").toString()), AppHarness.await(other));

        assertEquals(document("docs/report.pdf").toString(), pick(send("getSaveLocation", "fileName", "report.pdf"), "docs"));
        String source = write("source.bin", "saved bytes").getPath();
        assertEquals(document("docs/out.txt").toString(), pick(send("saveFile", "fileName", "out.txt", "sourcePath", source), "docs"));
        assertEquals("saved bytes", read("docs/out.txt"));
    }

    @Test
    public void dialogsCancelRefuseAndStayOneAtATime() throws Exception {
        AtomicReference<Object> open = send("openFiles");
        assertEquals("BUSY", error("getDirectoryPaths"));
        assertEquals(List.of(), pick(open));
        assertNull(pick(send("getSaveLocation", "fileName", "a.txt")));
        assertEquals("FILE_PICKER", error("getSaveLocation", "fileName", "../a.txt"));
        assertEquals("FILE_PICKER", error("saveFile", "fileName", "a.txt", "sourcePath", "/missing"));
        h.plugin(FileKitPlugin.class).onDetachedFromActivityForConfigChanges();
        assertEquals("NO_ACTIVITY", error("openFiles"));
    }

    @Test
    public void documentsAreListedReadCreatedCopiedAndReleased() throws Exception {
        write("docs/a.txt", "0123456789");
        String a = document("docs/a.txt").toString();
        List<?> children = (List<?>) call("listDirectory", "uri", tree("docs"));
        assertEquals("a.txt", ((Map<?, ?>) children.get(0)).get("name"));
        Map<?, ?> info = (Map<?, ?>) call("documentInfo", "uri", a, "checkReadable", true);
        assertEquals("10 true", info.get("size") + " " + info.get("canRead"));
        assertNull(call("documentInfo", "uri", document("docs/none.txt").toString()));

        Object handle = call("openDocumentRead", "uri", a, "start", 2, "end", 7);
        assertEquals("23456", new String((byte[]) call("readDocumentChunk", "handle", handle)));
        assertNull(call("readDocumentChunk", "handle", handle));
        call("closeDocumentRead", "handle", handle);
        assertEquals("FILE_IO", error("readDocumentChunk", "handle", handle));

        call("createDocumentFolder", "uri", tree("docs"), "name", "sub");
        assertTrue(new File(root, "docs/sub").isDirectory());
        File source = write("source.txt", "xyz");
        assertNull(call("copyFile", "destination", a, "sourcePath", source.getPath()));
        assertEquals("xyz", read("docs/a.txt"));
        String copy = (String) call("materialize", "uri", a);
        assertEquals("xyz", Files.readString(new File(copy).toPath()));
        call("releasePickedFiles", "paths", List.of(copy, source.getPath()));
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
        assertEquals(2, call("installDocumentFiles", "uri", tree("docs"), "staging", root + "/staging", "confirmed", List.of("keep.txt")));
        assertEquals("new old x", read("docs/keep.txt") + " " + read("docs/same.txt") + " " + read("docs/dir/x.txt"));

        // "zz" is a file in staging but a folder in the tree: the import fails after a.txt and keep.txt.
        write("broken/a.txt", "a");
        write("broken/keep.txt", "newer");
        write("broken/zz", "z");
        assertEquals("FILE_IO", error("installDocumentFiles", "uri", tree("docs"), "staging", root + "/broken", "confirmed", List.of("keep.txt")));
        assertFalse(new File(root, "docs/a.txt").exists());
        assertEquals("new", read("docs/keep.txt"));
        assertEquals(0, h.activity.getCacheDir().list((dir, name) -> name.startsWith("file_kit_recovery_")).length);
    }

    @Test
    public void detachingFailsTheOpenDialogAndCleansUp() throws Exception {
        write("docs/a.txt", "abc");
        String a = document("docs/a.txt").toString();
        call("openDocumentRead", "uri", a, "start", 0);
        String copy = (String) call("materialize", "uri", a);
        FileKitPlugin plugin = h.plugin(FileKitPlugin.class);
        AtomicReference<Object> open = send("openFiles");
        // A configuration change keeps the dialog for the activity, but the engine goes with it.
        h.controller.recreate();
        assertEquals("ACTIVITY_GONE", assertThrows(CodedError.class, () -> AppHarness.await(open)).code);
        assertTrue(plugin.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(plugin.openStreams.isEmpty());
        assertFalse(new File(copy).exists());

        h.activity = h.controller.get();
        AtomicReference<Object> reopened = send("openFiles");
        h.controller.pause().stop().destroy();
        assertEquals("ACTIVITY_GONE", assertThrows(CodedError.class, () -> AppHarness.await(reopened)).code);
    }

    private static PlatformChannelHandler groups(Map<?, ?>... groups) {
        return new PlatformChannelHandler(1, Map.of("groups", List.of(groups)), "openFiles");
    }

    @Test
    public void fileTypesStorageUrisAndNames() throws Exception {
        assertTrue(FileKitPlugin.matchesFileType(new PlatformChannelHandler(1, Map.of(), "openFiles"), "a.bin", null));
        PlatformChannelHandler groups = groups(Map.of("mimeTypes", List.of("image/*")), Map.of("extensions", List.of("PDF", "txt")));
        assertTrue(FileKitPlugin.matchesFileType(groups, "x", "image/png"));
        assertTrue(FileKitPlugin.matchesFileType(groups, "Notes.TXT", "application/octet-stream"));
        assertTrue(FileKitPlugin.matchesFileType(groups, "report", "application/pdf"));
        assertEquals(List.of("image/*", "application/pdf", "text/plain"), FileKitPlugin.collectMimeTypes(groups));
        assertEquals(List.of(), FileKitPlugin.collectMimeTypes(groups(Map.of("extensions", List.of("nosuchext")))));
        assertTrue(FileKitPlugin.matchesFileType(groups(Map.of()), "a.doc", "application/msword"));

        new File(root, "Download").mkdirs();
        assertEquals(document("Download"), FileKitPlugin.toStorageUri(root + "/Download"));
        assertEquals(document(""), FileKitPlugin.toStorageUri("file://" + root));
        Uri tree = Uri.parse(tree("x"));
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:x"), FileKitPlugin.toStorageUri(tree.toString()));
        assertNull(FileKitPlugin.toStorageUri("Download"));
        assertNull(FileKitPlugin.toStorageUri(root.getParent()));

        FileKitPlugin.validateFileName("a b.txt");
        for (String bad : new String[] {"", ".", "..", "a/b", "a\\b", "a\u0001b"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> FileKitPlugin.validateFileName(bad));
        }
    }
}
