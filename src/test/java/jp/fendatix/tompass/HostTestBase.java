package jp.fendatix.tompass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.DocumentsHost;
import host.Host;
import host.StartApp;

/** Installs the host stand-ins over a temporary storage root with the picked folder "memo". */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    protected DocumentsHost documents;
    protected File folder;
    protected Context context;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void installHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        documents = Host.install(storage.getRoot());
        folder = storage.newFolder("memo");
    }

    /**
     * Closes what the test started: a live activity of an earlier test would otherwise be
     * recreated by a later test's night mode change.
     */
    @After
    public void closeActivities() {
        for (ActivityController<?> controller : started) controller.close();
    }

    protected String treeUri() {
        return documents.treeUri(folder).toString();
    }

    /** The URI the app uses for a document below the picked folder, as DocumentFile builds it. */
    protected String uriOf(String path) {
        return DocumentsContract.buildDocumentUriUsingTree(Uri.parse(treeUri()), "primary:memo/" + path).toString();
    }

    protected void settings(Object... keyValues) {
        android.content.SharedPreferences.Editor editor =
                context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else editor.putBoolean(key, (Boolean) value);
        }
        editor.commit();
    }

    protected File write(String path, byte[] bytes) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    protected File write(String path, String text) throws Exception {
        return write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    protected String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder, path).toPath()), StandardCharsets.UTF_8);
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shown view whose text is the given one, anywhere below root. */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
        idle();
    }

    protected static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static View find(View view, String text) {
        return StartApp.find(view, text);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the message dialog that Common.MessageShow opened last. */
    protected static String message() {
        Dialog dialog = dialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.textPasswordDialog)).getText().toString() : null;
    }

    protected static String listed(Activity main) {
        ListView list = main.findViewById(R.id.listView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i == 0 ? "" : ",").append(((DocInfo) list.getAdapter().getItem(i)).name);
        }
        return names.toString();
    }
}
