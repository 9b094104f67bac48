// Stand-in for the system's document pickers (DocumentsUI): answers the file dialog an activity opened.
package com.android.documentsui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public final class DocumentPicker {
    private DocumentPicker() {
    }

    /**
     * Answers the open dialog as a user would: the picked documents for an open dialog, their
     * trees for a directory dialog, a new document inside the picked folder for a save dialog.
     */
    public static void answer(Activity activity, int resultCode, List<Uri> picked) {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            throw new IllegalStateException("No file dialog is open.");
        }
        Intent request = started.intent;
        Intent data = null;
        if (resultCode == Activity.RESULT_OK && !picked.isEmpty()) {
            Uri first = picked.get(0);
            data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            switch (request.getAction()) {
                case Intent.ACTION_OPEN_DOCUMENT_TREE:
                    data.setData(DocumentsContract.buildTreeDocumentUri(first.getAuthority(), DocumentsContract.getDocumentId(first)));
                    break;
                case Intent.ACTION_CREATE_DOCUMENT:
                    try {
                        data.setData(DocumentsContract.createDocument(activity.getContentResolver(), first,
                                request.getType(), request.getStringExtra(Intent.EXTRA_TITLE)));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    break;
                default:
                    if (picked.size() > 1 && request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                        ClipData clip = ClipData.newRawUri(null, first);
                        for (Uri uri : picked.subList(1, picked.size())) {
                            clip.addItem(new ClipData.Item(uri));
                        }
                        data.setClipData(clip);
                    } else {
                        data.setData(first);
                    }
            }
        }
        Shadows.shadowOf(activity).receiveResult(request, resultCode, data);
    }

    /**
     * Answers the next dialog the activity opens: a helper thread keeps asking the main thread
     * until a dialog is open there.
     */
    public static void answerNext(Activity activity, int resultCode, List<Uri> picked) {
        Handler main = new Handler(Looper.getMainLooper());
        AtomicBoolean answered = new AtomicBoolean();
        Thread user = new Thread(() -> {
            while (!answered.get()) {
                main.post(() -> {
                    if (!answered.get() && Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null) {
                        answered.set(true);
                        answer(activity, resultCode, picked);
                    }
                });
                SystemClock.sleep(5);
            }
        });
        user.setDaemon(true);
        user.start();
    }
}
