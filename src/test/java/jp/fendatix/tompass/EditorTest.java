/*
 * Robolectric tests of EditorActivity on plain and encrypted memo files. They cover how text is
 * split into key panels and memo panels, the plain-text mode, and saving with the chosen charset
 * and line ends. They also cover renaming by first line, password prompts, format conversion,
 * charset reload, clipboard and browser buttons, masking, and the timers and lifecycle events that
 * close the editor or back up unsaved edits. Each test writes files under folder and opens them by
 * tree URI through controller() or edit(). It then checks the panels with shown(), the bytes on
 * disk, or the format readers with their password. Helpers reach into panelRoot by child index, so
 * panel numbers follow the line order of the file.
 */
package jp.fendatix.tompass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class EditorTest extends HostTestBase {
    /**
     * RootPath is set to the test tree before the editor is opened through the UriName extra.
     */
    private ActivityController<EditorActivity> controller(String name) {
        settings("RootPath", treeUri());
        return start(EditorActivity.class, new Intent().putExtra("UriName", uriOf(name)));
    }

    private EditorActivity edit(String name) {
        return controller(name).get();
    }

    /** The panels as the user sees them: "[key]value" rows, memo blocks, and "" for hidden blank lines. */
    private static String shown(EditorActivity editor) {
        ViewGroup panels = editor.findViewById(R.id.panelRoot);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < panels.getChildCount(); i++) {
            View panel = panels.getChildAt(i);
            Button key = panel.findViewById(R.id.buttonSeparate);
            // The bar is appended before the GONE check, so a hidden panel still leaves an empty
            // slot between two bars.
            text.append(i == 0 ? "" : "|");
            if (panel.getVisibility() == View.GONE) continue;
            // Only key panels carry a key button; other panels show their whole text from
            // textViewPlane.
            text.append(key != null
                    ? "[" + key.getText() + "]" + ((TextView) panel.findViewById(R.id.textViewSeparate)).getText()
                    : ((TextView) panel.findViewById(R.id.textViewPlane)).getText());
        }
        return text.toString();
    }

    /**
     * Returns the value field of a key panel; on a memo panel there is no textViewSeparate and
     * findViewById gives null.
     */
    private static EditText value(EditorActivity editor, int panel) {
        return ((ViewGroup) editor.findViewById(R.id.panelRoot)).getChildAt(panel).findViewById(R.id.textViewSeparate);
    }

    private static void password(String password) {
        Dialog dialog = dialog();
        // Fails here when no password prompt is up, rather than at a later assert.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editTextPassword2)).setText(password);
        tap(dialog.getWindow().getDecorView(), "OK");
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String path(String name) {
        return new File(folder, name).getPath();
    }

    private ScheduledAlarm alarm() {
        // getNextScheduledAlarm also removes the alarm from the shadow list.
        return shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    @Test
    public void plainTextShowsKeyButtonsAndMemosSwitchesModeAndSaves() throws Exception {
        // NameSync off keeps the file name, while Shift_JIS and CrCode 1 set the saved encoding
        // and \r\n line ends.
        settings("NameSync", false, "CharCode", "Shift_JIS", "CrCode", 1);
        write("a.txt", "名前:太郎\nhttp://x.y\n\nmemo\n:lead\nverylongkeyname:v".getBytes("Shift_JIS"));
        EditorActivity editor = edit("a.txt");
        // 名前:太郎 becomes a key panel, the URL line a memo panel and the blank line a hidden panel.
        // The last three lines stay one memo block, since neither :lead nor verylongkeyname:v
        // becomes a key.
        assertEquals("[名前]太郎|http://x.y||memo\n:lead\nverylongkeyname:v", shown(editor));
        // The save button stays hidden until something is edited.
        assertFalse(visible(editor, R.id.buttonSave));

        // 表示 toggles between the panels and one plain field holding the whole text.
        tap(editor, "表示");
        assertEquals("名前:太郎\nhttp://x.y\n\nmemo\n:lead\nverylongkeyname:v", shown(editor));
        tap(editor, "表示");
        assertEquals("[名前]太郎|http://x.y||memo\n:lead\nverylongkeyname:v", shown(editor));

        value(editor, 0).setText("花子");
        assertTrue(visible(editor, R.id.buttonSave));
        tap(editor, R.id.buttonSave);
        assertFalse(visible(editor, R.id.buttonSave));
        // Saving joins the panels back with \r\n and encodes them in Shift_JIS.
        assertArrayEquals("名前:花子\r\nhttp://x.y\r\n\r\nmemo\r\n:lead\r\nverylongkeyname:v".getBytes("Shift_JIS"),
                Files.readAllBytes(new File(folder, "a.txt").toPath()));

        tap(editor, "表示");
        ((EditText) editor.findViewById(R.id.textViewPlane)).setText("名前:花");
        tap(editor, R.id.buttonSave);
        assertArrayEquals("名前:花".getBytes("Shift_JIS"), Files.readAllBytes(new File(folder, "a.txt").toPath()));
    }

    @Test
    public void saveNamesTheFileByItsFirstLine() throws Exception {
        // Name sync is on by default, so saving renames a.txt after its first line. The colon,
        // slash and asterisk become underscores, and Shop_ A_B_.CHI already takes that base,
        // giving (2).
        write("a.txt", "Shop: A/B*\nid:x");
        write("Shop_ A_B_.CHI", "taken");
        EditorActivity editor = edit("a.txt");
        value(editor, 1).setText("y");
        tap(editor, R.id.buttonSave);
        assertFalse(new File(folder, "a.txt").exists());
        assertEquals("Shop: A/B*\nid:y", read("Shop_ A_B_(2).txt"));
        // The title shows the new path from the root.
        assertEquals("/Shop_ A_B_(2).txt", ((TextView) editor.findViewById(R.id.textViewTitle)).getText().toString());

        tap(editor, "表示");
        ((EditText) editor.findViewById(R.id.textViewPlane)).setText("0123456789012345678901234567890123456789\nz");
        tap(editor, R.id.buttonSave);
        assertEquals("0123456789012345678901234567890123456789\nz", read("01234567890123456789012345678901.txt"));
        assertFalse(new File(folder, "Shop_ A_B_(2).txt").exists());
    }

    @Test
    public void encryptedFilesAskForThePasswordAndSaveInTheirFormat() throws Exception {
        settings("NameSync", false);
        // Each format gets the same text and password so the loop can treat them alike; CtbFile
        // takes one more argument.
        ChiFile.Write(context, path("s.chi"), "id:bob\nnote", "pass1234", "UTF-8", "\n");
        CtaFile.Write(context, path("s.cta"), "id:bob\nnote", "pass1234", "UTF-8", "\n");
        CtbFile.Write(context, path("s.ctb"), "id:bob\nnote", "pass1234", "UTF-8", "\n", 1000);
        for (String name : new String[] {"s.chi", "s.cta", "s.ctb"}) {
            EditorActivity editor = edit(name);
            // A wrong password leaves no panels and shows the prompt again; the right one fills
            // them.
            password("wrong");
            assertEquals("", shown(editor));
            password("pass1234");
            assertEquals("[id]bob|note", shown(editor));
            value(editor, 0).setText("tom");
            // Saving writes each file back in its own format under its password, as the readers
            // below check.
            tap(editor, R.id.buttonSave);
        }
        assertEquals("id:tom\nnote", ChiFile.Read(context, path("s.chi"), "UTF-8", "\n", "pass1234"));
        assertEquals("id:tom\nnote", CtaFile.Read(context, path("s.cta"), "UTF-8", "\n", "pass1234"));
        assertEquals("id:tom\nnote", CtbFile.Read(context, path("s.ctb"), "UTF-8", "\n", "pass1234"));

        // The cache is cleared so the next open asks again. Cancelling the prompt, or backing out
        // of it after a wrong try, finishes the editor.
        Common.ClearPwCache(context);
        EditorActivity cancelled = edit("s.chi");
        tap(dialog().getWindow().getDecorView(), "キャンセル");
        assertTrue(cancelled.isFinishing());
        EditorActivity backedOut = edit("s.chi");
        password("wrong");
        dialog().onBackPressed();
        idle();
        assertTrue(backedOut.isFinishing());
    }

    @Test
    public void conversionRewritesTheFileAndThePasswordButtonChangesThePassword() throws Exception {
        settings("NameSync", false);
        write("c.txt", "id:bob");
        EditorActivity editor = edit("c.txt");
        assertFalse(visible(editor, R.id.buttonPw));
        // Converting to chi asks for a new password and replaces c.txt with c.chi. The password
        // button shows only once the file is encrypted.
        tap(editor, R.id.buttonCnvChi);
        password("abcd1");
        assertFalse(new File(folder, "c.txt").exists());
        assertEquals("id:bob", ChiFile.Read(context, path("c.chi"), "UTF-8", "\n", "abcd1"));
        assertTrue(editor.findViewById(R.id.buttonCnvChi).isSelected() && visible(editor, R.id.buttonPw));

        // Converting from chi to ctb removes c.chi.
        tap(editor, R.id.buttonCnvCtb);
        assertFalse(new File(folder, "c.chi").exists());
        // The password button rewrites the file under the new password, and reading with the old
        // one sets CtbFile.Status to READERR_PASSWORD.
        tap(editor, R.id.buttonPw);
        password("newpw");
        assertEquals("id:bob", CtbFile.Read(context, path("c.ctb"), "UTF-8", "\n", "newpw"));
        CtbFile.Read(context, path("c.ctb"), "UTF-8", "\n", "abcd1");
        assertEquals(TomboFile.READERR_PASSWORD, CtbFile.Status);

        // Converting back to text removes the ctb file and hides the password button.
        tap(editor, R.id.buttonCnvTxt);
        assertFalse(new File(folder, "c.ctb").exists());
        assertEquals("id:bob", read("c.txt"));
        assertTrue(editor.findViewById(R.id.buttonCnvTxt).isSelected());
        assertFalse(visible(editor, R.id.buttonPw));

        // d.chi is taken, so converting d.txt writes d(2).chi and leaves the other file untouched.
        write("d.txt", "id:eve");
        write("d.chi", "other");
        tap(edit("d.txt"), R.id.buttonCnvChi);
        password("abcd1");
        assertEquals("other", read("d.chi"));
        assertEquals("id:eve", ChiFile.Read(context, path("d(2).chi"), "UTF-8", "\n", "abcd1"));
    }

    @Test
    public void passwordDialogPutsThePrePasswordFirstAndMasksTheTyping() throws Exception {
        // The saved pre-password shows as a label before the field, and the typed part is appended
        // to it: pre + 1234 opens a file written with pre1234.
        Common.SavePrePassword(context, "pre");
        ChiFile.Write(context, path("s.chi"), "id:bob", "pre1234", "UTF-8", "\n");
        EditorActivity editor = edit("s.chi");
        Dialog dialog = dialog();
        assertEquals(context.getString(R.string.GUI_AFTER_PASSWORD),
                ((TextView) dialog.findViewById(R.id.textViewPre)).getText().toString());
        EditText typed = dialog.findViewById(R.id.editTextPassword2);
        // Typing starts masked, and unchecking the box switches to the visible password variation.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, typed.getInputType() & InputType.TYPE_MASK_VARIATION);
        ((CompoundButton) dialog.findViewById(R.id.checkBoxMask)).setChecked(false);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, typed.getInputType() & InputType.TYPE_MASK_VARIATION);
        password("1234");
        assertEquals("[id]bob", shown(editor));
    }

    @Test
    public void passwordDialogRefusesBadCharactersAndShortPasswords() throws Exception {
        settings("NameSync", false);
        Common.SavePrePassword(context, "pre");
        write("a.txt", "id:bob");
        EditorActivity editor = edit("a.txt");
        tap(editor, R.id.buttonCnvChi);
        Dialog dialog = dialog();
        // A space and full-width characters are refused as bad, and three characters as short. The
        // error text is reset each round so the assert sees the new message, and the dialog stays
        // open throughout.
        for (String[] refused : new String[][] {{"a b", "MSG_BAD_PW_ERR"}, {"ｐｗ１２", "MSG_BAD_PW_ERR"}, {"abc", "MSG_SHORT_PW_ERR"}}) {
            ((TextView) dialog.findViewById(R.id.textViewPwErr)).setText("");
            password(refused[0]);
            assertTrue(dialog.isShowing());
            assertEquals(context.getString(context.getResources().getIdentifier(refused[1], "string", context.getPackageName())),
                    ((TextView) dialog.findViewById(R.id.textViewPwErr)).getText().toString());
        }
        // None of the refused attempts converted the file.
        assertTrue(new File(folder, "a.txt").exists());
        // Four typed characters are accepted and prefixed, so the file opens with preabcd.
        password("abcd");
        assertEquals("id:bob", ChiFile.Read(context, path("a.chi"), "UTF-8", "\n", "preabcd"));
    }

    @Test
    public void reloadReadsTheFileInTheChosenCharset() throws Exception {
        // Shift_JIS bytes opened in the default charset do not show 太郎.
        write("j.txt", "名前:太郎".getBytes("Shift_JIS"));
        EditorActivity editor = edit("j.txt");
        assertFalse(shown(editor).contains("太郎"));
        // Reloading as Shift_JIS shows the text, selects that button and offers to save. Reloading
        // as UTF-8 goes back to the first state with no save button.
        tap(editor, R.id.buttonReloadSjis);
        assertEquals("[名前]太郎", shown(editor));
        assertTrue(editor.findViewById(R.id.buttonReloadSjis).isSelected() && visible(editor, R.id.buttonSave));
        tap(editor, R.id.buttonReloadUtf);
        assertFalse(shown(editor).contains("太郎"));
        assertFalse(visible(editor, R.id.buttonSave));
    }

    @Test
    public void dateTimeAndPasswordAreInsertedAtTheCursor() throws Exception {
        write("a.txt", "id:\nmemo");
        EditorActivity editor = edit("a.txt");
        EditText field = value(editor, 0);
        // The field must have focus, since each button inserts at its cursor.
        field.requestFocus();
        tap(editor, "日付");
        tap(editor, "時刻");
        tap(editor, "PW");
        // The date comes as four, two and two digits with slashes and the time as two and two
        // digits with a colon. A 12-character password from the class shown follows, and the three
        // inserts are joined with no separator.
        assertTrue(field.getText().toString(), field.getText().toString().matches(
                "\\d{4}/\\d{2}/\\d{2}\\d{2}:\\d{2}[!#$%&=1-9a-km-np-qw-zA-HJ-NP-Z]{12}"));
    }

    @Test
    public void keyButtonsCopyTheirValueOrOpenTheBrowser() throws Exception {
        // ClipTimeout makes each copy schedule a clearing alarm.
        settings("ClipTimeout", 60000L);
        write("k.txt", "id:bob\nsite:https://a.b");
        EditorActivity editor = edit("k.txt");
        // Tapping a key copies its value and schedules CLIP_FIRE carrying the copied text, so the
        // alarm clears only that clip.
        tap(editor, "id");
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals("bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent clear = shadowOf(alarm().operation).getSavedIntent();
        assertEquals("jp.fendatix.tompass.action.CLIP_FIRE", clear.getAction());
        assertEquals("bob", clear.getStringExtra("CLIPTEXT"));

        // A key whose value is a URL opens it in a browser and leaves the clipboard as it was;
        // with Browser off the URL is copied instead.
        tap(editor, "site");
        assertEquals("https://a.b", shadowOf(editor).getNextStartedActivity().getDataString());
        assertEquals("bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        settings("Browser", false);
        tap(edit("k.txt"), "site");
        assertEquals("https://a.b", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void maskedKeysHideTheirValuesUntilTheMaskButtonIsTapped() throws Exception {
        // The pw key is masked: its field is disabled and uses the password variation. id stays
        // editable, and the mask button starts selected.
        write("m.txt", "pw:secret\nid:bob");
        EditorActivity editor = edit("m.txt");
        assertFalse(value(editor, 0).isEnabled());
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, value(editor, 0).getInputType() & InputType.TYPE_MASK_VARIATION);
        assertTrue(value(editor, 1).isEnabled());
        assertTrue(editor.findViewById(R.id.buttonMask).isSelected());

        // Unmasking does not count as an edit, and a new editor on the same file starts unmasked,
        // so the choice outlives the activity.
        tap(editor, R.id.buttonMask);
        assertTrue(value(editor, 0).isEnabled());
        assertFalse(visible(editor, R.id.buttonSave));
        assertTrue(value(edit("m.txt"), 0).isEnabled());
    }

    @Test
    public void backAsksToSaveAndTheBrowserRereadsItsList() throws Exception {
        write("a.txt", "id:bob");
        settings("RootPath", treeUri());
        // Opened from the browser so that the browser's handling of the editor's result can be
        // checked.
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        tap(main, "a");
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        EditorActivity editor = start(EditorActivity.class, open.intent).get();
        value(editor, 0).setText("tom");
        // With an unsaved edit, 戻る asks first. はい saves, renames the file after its first line to
        // id_tom.txt and returns Saved true, after which the browser lists the new name.
        tap(editor, "戻る");
        tap(dialog().getWindow().getDecorView(), "はい");
        assertTrue(editor.isFinishing());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("Saved", false));
        assertEquals("id:tom", read("id_tom.txt"));
        shadowOf(main).receiveResult(open.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("id_tom", listed(main));

        editor = edit("id_tom.txt");
        value(editor, 0).setText("eve");
        // The back press alone does not finish; answering いいえ closes without saving and returns
        // Saved false.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        tap(dialog().getWindow().getDecorView(), "いいえ");
        assertTrue(editor.isFinishing());
        assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("Saved", true));
        assertEquals("id:tom", read("id_tom.txt"));

        write("sub/n.txt", "id:bob");
        editor = edit("sub/n.txt");
        value(editor, 0).setText("eve");
        // Renaming sub away makes the save fail: the editor shows MSG_SAVE_FILE_ERR, stays open
        // and keeps the save button.
        assertTrue(new File(folder, "sub").renameTo(new File(folder, "moved")));
        editor.onBackPressed();
        tap(dialog().getWindow().getDecorView(), "はい");
        assertEquals(context.getString(R.string.MSG_SAVE_FILE_ERR), message());
        assertFalse(editor.isFinishing());
        assertTrue(visible(editor, R.id.buttonSave));
    }

    @Test
    public void encryptedFilesCloseByThemselvesAndBackUpUnsavedEdits() throws Exception {
        // PwTimeout 60000 closes an open encrypted editor on a timer, and ScreenOff closes it on
        // screen off.
        settings("PwTimeout", 60000L, "NameSync", false, "ScreenOff", true);
        ChiFile.Write(context, path("s.chi"), "id:bob", "abcd1234", "UTF-8", "\n");
        ActivityController<EditorActivity> controller = controller("s.chi");
        password("abcd1234");
        value(controller.get(), 0).setText("tom");
        // At 59 s the editor is still open; one more second reaches 60000 ms and it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(controller.get().isFinishing());
        // The unsaved edit is backed up as s(2).chi under the same password, while s.chi keeps the
        // old text.
        assertEquals("id:tom", ChiFile.Read(context, path("s(2).chi"), "UTF-8", "\n", "abcd1234"));
        assertEquals("id:bob", ChiFile.Read(context, path("s.chi"), "UTF-8", "\n", "abcd1234"));
        controller.pause().stop().destroy();
        // Closing through the timer leaves no cached password, unlike the normal close in the last
        // test.
        assertEquals("", Common.LoadPwCache(context));

        EditorActivity screenOff = edit("s.chi");
        password("abcd1234");
        // With ScreenOff set, the broadcast alone finishes an open encrypted editor.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(screenOff.isFinishing());
    }

    @Test
    public void leavingBacksUpUnsavedEditsAndComingBackRemovesTheBackup() throws Exception {
        settings("NameSync", false);
        write("a.txt", "id:bob");
        ActivityController<EditorActivity> controller = controller("a.txt");
        value(controller.get(), 0).setText("tom");
        // Stopping with an unsaved edit backs it up to a(2).txt and keeps the edit pending, and
        // restarting removes the backup.
        controller.pause().stop();
        assertEquals("id:tom", read("a(2).txt"));
        assertTrue(visible(controller.get(), R.id.buttonSave));
        controller.restart().start().resume();
        assertFalse(new File(folder, "a(2).txt").exists());

        // A rotation finishes the editor with Saved true and writes the backup again, while a.txt
        // keeps the old text.
        Configuration landscape = new Configuration(context.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertTrue(controller.get().isFinishing());
        assertTrue(shadowOf(controller.get()).getResultIntent().getBooleanExtra("Saved", false));
        assertEquals("id:tom", read("a(2).txt"));
        assertEquals("id:bob", read("a.txt"));
    }

    @Test
    public void thePasswordIsCachedOnCloseUntilItsTimerFires() throws Exception {
        ChiFile.Write(context, path("s.chi"), "id:bob", "abcd1234", "UTF-8", "\n");
        ChiFile.Write(context, path("t.chi"), "id:eve", "abcd1234", "UTF-8", "\n");
        ActivityController<EditorActivity> controller = controller("s.chi");
        password("abcd1234");
        // A normal close caches the password, so t.chi, written with the same one, opens with no
        // prompt.
        controller.pause().stop().destroy();
        assertEquals("abcd1234", Common.LoadPwCache(context));

        assertEquals("[id]eve", shown(edit("t.chi")));
        // The next alarm is CACHE_FIRE, and firing it empties the cache.
        ScheduledAlarm clear = alarm();
        assertEquals("jp.fendatix.tompass.action.CACHE_FIRE", shadowOf(clear.operation).getSavedIntent().getAction());
        clear.operation.send();
        idle();
        assertEquals("", Common.LoadPwCache(context));
    }
}
