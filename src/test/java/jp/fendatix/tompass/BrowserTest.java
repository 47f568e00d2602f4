/*
 * Robolectric tests of MainActivity as a file browser over a document tree picked in settings.
 * They cover listing and sorting, going in and out of folders, numbered new files and folders,
 * templates, and the per-row menu for share, copy, move, rename and delete. Most tests point
 * RootPath at the test tree through browse(), start the activity, and tap views by label or id.
 * They then check both the real files under folder and the names the list shows. Results of
 * started activities are handed back by hand with receiveResult, since the shadows only record the
 * launch.
 */
package jp.fendatix.tompass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Selection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;

public class BrowserTest extends HostTestBase {
    /**
     * Launcher intent used by most tests; the intercept test passes its own action instead.
     */
    private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /**
     * RootPath must be set before start. Otherwise the activity first sends the user to
     * SettingActivity, as the first test shows.
     */
    private ActivityController<MainActivity> browse(Intent intent) {
        settings("RootPath", treeUri());
        return start(MainActivity.class, intent);
    }

    private MainActivity browse() {
        return browse(LAUNCH).get();
    }

    private static String dir(Activity main) {
        return ((TextView) main.findViewById(R.id.textViewDir)).getText().toString();
    }

    /** Opens the file control dialog of a row and taps one of its entries. */
    private static Dialog control(Activity main, String row, String entry) {
        ((View) find(main.getWindow().getDecorView(), row).getParent()).findViewById(R.id.imageView).performClick();
        // Lets the click's dialog appear before dialog() fetches it.
        idle();
        Dialog dialog = dialog();
        // A null entry returns the dialog untouched, so a test can inspect which entries it shows.
        if (entry != null) tap(dialog.getWindow().getDecorView(), entry);
        return dialog;
    }

    /**
     * Fills the input field of the latest dialog and confirms with OK, as the rename dialog needs.
     */
    private static void answer(String text) {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editTextInput)).setText(text);
        tap(dialog.getWindow().getDecorView(), "OK");
    }

    @Test
    public void firstStartOpensSettingsThenListsThePickedFolder() throws Exception {
        new File(folder, "Sub").mkdir();
        new File(folder, "a-dir").mkdir();
        write("b.chi", "x");
        write("A.txt", "x");
        write("c.CTB", "x");
        write("photo.jpg", "x");
        // Without RootPath the first start launches settings for a result. Backing out of settings
        // hands back a result code that makes the browser finish.
        MainActivity closed = start(MainActivity.class, LAUNCH).get();
        IntentForResult cancelled = shadowOf(closed).getNextStartedActivityForResult();
        SettingActivity backedOut = start(SettingActivity.class, cancelled.intent).get();
        backedOut.onBackPressed();
        // The result is delivered by hand because the shadow only records the started activity.
        shadowOf(closed).receiveResult(cancelled.intent, shadowOf(backedOut).getResultCode(), null);
        idle();
        assertTrue(closed.isFinishing());

        MainActivity main = start(MainActivity.class, LAUNCH).get();
        IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        SettingActivity setting = start(SettingActivity.class, settings.intent).get();
        // Tapping the path opens the system folder picker, and its result is faked with the test
        // tree URI.
        tap(setting, R.id.textViewPath);
        IntentForResult picker = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(setting).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(treeUri())));
        tap(setting, "OK");
        assertTrue(setting.isFinishing());
        shadowOf(main).receiveResult(settings.intent, shadowOf(setting).getResultCode(), null);
        idle();

        // Folders come before files, and each group is sorted without regard to case. Extensions
        // are hidden and photo.jpg is left out, so only the .txt, .chi and .ctb names, in any
        // case, are listed.
        assertEquals("a-dir,Sub,A,b,c", listed(main));
        assertEquals("/", dir(main));
    }

    @Test
    public void foldersOpenBackGoesUpAndTheFolderIsReopened() throws Exception {
        new File(folder, "sub/inner").mkdirs();
        write("sub/x.txt", "x");
        ActivityController<MainActivity> controller = browse(LAUNCH);
        MainActivity main = controller.get();
        // Opening a folder shows its path from the root and lists its contents.
        tap(main, "sub");
        assertEquals("/sub", dir(main));
        assertEquals("inner,x", listed(main));

        write("sub/y.txt", "y");
        // The refresh label rereads the folder, so y.txt, written after the listing, now appears.
        tap(main, "更新");
        assertEquals("inner,x,y", listed(main));
        tap(main, "戻る");
        assertEquals("/", dir(main));
        tap(main, "sub");
        tap(main, "inner");
        // The activity is destroyed while inside /sub/inner, and that folder is then deleted, so
        // the next start falls back to its parent /sub.
        controller.pause().stop().destroy();
        assertTrue(new File(folder, "sub/inner").delete());

        MainActivity again = start(MainActivity.class, LAUNCH).get();
        assertEquals("/sub", dir(again));
        // At /sub the back label goes up to the root without finishing; at the root it finishes
        // the activity.
        tap(again, "戻る");
        assertFalse(again.isFinishing());
        tap(again, "戻る");
        assertTrue(again.isFinishing());
    }

    @Test
    public void aFolderNamedWithPatternCharactersKeepsItsPaths() throws Exception {
        // Parentheses in the picked folder's name must not disturb the child paths built from the
        // tree URI, so the new file lands inside Sub.
        File picked = storage.newFolder("Memo (old)");
        new File(picked, "Sub").mkdir();
        settings("RootPath", documents.treeUri(picked).toString());
        MainActivity main = start(MainActivity.class, LAUNCH).get();
        tap(main, "Sub");
        assertEquals("/Sub", dir(main));
        tap(main, "新規");
        assertTrue(new File(picked, "Sub/新規メモ.txt").exists());
    }

    @Test
    public void newFileIsNumberedWrittenInTheCharsetAndOpened() throws Exception {
        settings("CharCode", "Shift_JIS");
        // An existing 新規メモ.CHI takes the base name even with another extension and in upper case,
        // so the new text file is numbered (2). Its only content is its own name in Shift_JIS.
        write("新規メモ.CHI", "x");
        MainActivity main = browse();
        tap(main, "新規");

        assertArrayEquals("新規メモ".getBytes("Shift_JIS"), Files.readAllBytes(new File(folder, "新規メモ(2).txt").toPath()));
        // The new file is opened in EditorActivity at once, and its UriName extra decodes to the
        // numbered name.
        IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals("新規メモ(2).txt", Common.getDecodeFileName(editor.intent.getStringExtra("UriName")));
        assertEquals("新規メモ,新規メモ(2)", listed(main));
    }

    @Test
    public void newFolderIsNumberedAndSelected() {
        new File(folder, "新規フォルダ").mkdir();
        MainActivity main = browse();
        tap(main, "フォルダ");
        // The folder gets the next free number, and its row, not the old folder's, is selected.
        assertTrue(new File(folder, "新規フォルダ(2)").isDirectory());
        assertTrue(find(main.getWindow().getDecorView(), "新規フォルダ(2)").isSelected());
        assertFalse(find(main.getWindow().getDecorView(), "新規フォルダ").isSelected());
    }

    @Test
    public void templatesNameTheFileByTheirFirstLine() throws Exception {
        // CrCode 1 makes templates write \r\n line ends, as the expected text shows.
        settings("CrCode", 1);
        Files.write(new File(context.getFilesDir(), "template2").toPath(), "Bank: A/B?\nNo:\n".getBytes("UTF-8"));
        MainActivity main = browse();
        tap(main, "T1");
        // The first line ID/PASSWORD of the built-in first template becomes the name
        // ID_PASSWORD.txt, and the file is opened in the editor.
        assertEquals("ID/PASSWORD\r\nID:\r\nPASSWORD:\r\n", read("ID_PASSWORD.txt"));
        assertEquals("ID_PASSWORD.txt",
                Common.getDecodeFileName(shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("UriName")));

        tap(main, "T2");
        // template2 is read from the app's files directory. In its first line the colon, slash and
        // question mark each become an underscore while spaces stay, giving Bank_ A_B_.txt.
        assertEquals("Bank: A/B?\r\nNo:\r\n", read("Bank_ A_B_.txt"));
    }

    @Test
    public void shareSendsTheFileThroughAChooser() throws Exception {
        write("a.txt", "x");
        MainActivity main = browse();
        control(main, "a", "送る");
        // Sending wraps an ACTION_SEND intent in a chooser, with the file's document URI as the
        // stream.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uriOf("a.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void copyAndMovePasteIntoTheCurrentFolder() throws Exception {
        // Includes 0 and 0xff bytes, so the move must carry the encrypted file over byte for byte.
        byte[] secret = {0, 1, 2, (byte) 0xff};
        write("a.txt", "original");
        write("b.chi", secret);
        write("sub/a.txt", "other");
        MainActivity main = browse();

        // Copying marks a.txt, and the paste button then pastes it into whichever folder is open.
        // sub already holds a.txt, so the copy becomes a(2).txt and the original stays.
        control(main, "a", "コピー");
        tap(main, "sub");
        tap(main, R.id.buttonPaste);
        assertEquals("original", read("sub/a(2).txt"));
        assertEquals("original", read("a.txt"));
        // The paste button hides once the paste is done.
        assertEquals(View.GONE, main.findViewById(R.id.buttonPaste).getVisibility());

        tap(main, "戻る");
        // Moving pastes b.chi into sub and deletes the source.
        control(main, "b", "移動");
        tap(main, "sub");
        tap(main, R.id.buttonPaste);
        assertArrayEquals(secret, Files.readAllBytes(new File(folder, "sub/b.chi").toPath()));
        assertFalse(new File(folder, "b.chi").exists());
        assertEquals("a,a(2),b", listed(main));
    }

    @Test
    public void renameKeepsTheExtensionAndNumbersATakenName() throws Exception {
        write("a.txt", "x");
        write("c.CHI", "x");
        new File(folder, "dir").mkdir();
        new File(folder, "new.dir").mkdir();
        MainActivity main = browse();

        // An empty name and the file's own name both leave a.txt where it is.
        control(main, "a", "名前変更");
        answer("");
        control(main, "a", "名前変更");
        answer("a");
        assertTrue(new File(folder, "a.txt").exists());

        // Renaming to c keeps the .txt extension. c.CHI already takes the base c, so the result is
        // c(2).txt.
        control(main, "a", "名前変更");
        answer("c");
        assertFalse(new File(folder, "a.txt").exists());
        assertTrue(new File(folder, "c(2).txt").exists());

        // Folders get no extension split: new.dir is taken whole and becomes new.dir(2).
        control(main, "dir", "名前変更");
        answer("new.dir");
        assertTrue(new File(folder, "new.dir(2)").isDirectory());
        control(main, "c(2)", "名前変更");
        // # and % are special in URIs and must end up literally in the file name.
        answer("#2 100%");
        assertTrue(new File(folder, "#2 100%.txt").exists());
        // Folders first, then #2 100% before c.
        assertEquals("new.dir,new.dir(2),#2 100%,c", listed(main));
    }

    @Test
    public void deleteRemovesFilesAndOnlyEmptyFolders() throws Exception {
        write("a.txt", "x");
        write("full/x.txt", "x");
        new File(folder, "empty").mkdir();
        MainActivity main = browse();

        // Folder menus hide send, copy and move. Deleting a folder with contents is refused with
        // MSG_DIR_NOTEMPTY, and the folder stays.
        Dialog folderControl = control(main, "full", null);
        assertEquals(View.GONE, folderControl.findViewById(R.id.textButtonSend).getVisibility());
        assertEquals(View.GONE, folderControl.findViewById(R.id.textButtonCopy).getVisibility());
        assertEquals(View.GONE, folderControl.findViewById(R.id.textButtonMove).getVisibility());
        tap(folderControl.getWindow().getDecorView(), "削除");
        tap(dialog().getWindow().getDecorView(), "はい");
        assertEquals(context.getString(R.string.MSG_DIR_NOTEMPTY), message());
        assertTrue(new File(folder, "full").exists());

        control(main, "empty", "削除");
        tap(dialog().getWindow().getDecorView(), "はい");
        // いいえ cancels the confirmation and leaves a.txt; はい then deletes it.
        control(main, "a", "削除");
        tap(dialog().getWindow().getDecorView(), "いいえ");
        assertTrue(new File(folder, "a.txt").exists());
        control(main, "a", "削除");
        tap(dialog().getWindow().getDecorView(), "はい");
        assertFalse(new File(folder, "a.txt").exists());
        assertEquals("full", listed(main));
    }

    @Test
    public void versionDialogOpensTheStorePage() {
        MainActivity main = browse();
        // The close button only dismisses the version dialog.
        tap(main, "情報");
        Dialog version = dialog();
        assertTrue(version.isShowing());
        tap(version.getWindow().getDecorView(), "閉じる");
        assertFalse(version.isShowing());

        tap(main, "情報");
        // The store button dismisses the dialog and opens the tompass_url string in a viewer.
        tap(dialog().getWindow().getDecorView(), "ストアで見る");
        assertFalse(dialog().isShowing());
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(context.getString(R.string.tompass_url), view.getDataString());
    }

    @Test
    public void interceptReturnsTheEditorsTextToTheCaller() throws Exception {
        write("a.txt", "id:bob\nnote");
        // Started with the Simeji intercept action, opening a file passes MashCall to the editor.
        MainActivity main = browse(new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")).get();
        tap(main, "a");
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(open.intent.getBooleanExtra("MashCall", false));

        EditorActivity editor = start(EditorActivity.class, open.intent).get();
        // Sending with no selection returns the whole text. The browser passes it to its caller as
        // replace_key and then finishes.
        tap(editor, "送信");
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(open.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals("id:bob\nnote", shadowOf(main).getResultIntent().getStringExtra("replace_key"));

        editor = start(EditorActivity.class, open.intent).get();
        // Panel 0 holds bob, the value of key id. The selection runs from 3 back to 1, so the
        // selected text sent as MashText is "ob".
        EditText value = ((ViewGroup) editor.findViewById(R.id.panelRoot)).getChildAt(0).findViewById(R.id.textViewSeparate);
        value.requestFocus();
        value.setSelection(3);
        Selection.extendSelection(value.getText(), 1);
        tap(editor, "送信");
        assertEquals("ob", shadowOf(editor).getResultIntent().getStringExtra("MashText"));
    }
}
