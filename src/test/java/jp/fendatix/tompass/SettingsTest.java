package jp.fendatix.tompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class SettingsTest extends HostTestBase {
    private SettingActivity open() {
        return start(SettingActivity.class, new Intent()).get();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), name).toPath()), "UTF-8");
    }

    private static String lines(String[] values) {
        return String.join("\n", values) + "\n";
    }

    @Test
    public void everySettingLoadsShowsAndIsSavedOnOk() throws Exception {
        settings("RootPath", treeUri(), "CharCode", "Shift_JIS", "CrCode", 1, "FontPitch", 1, "FontSize", 14,
                "NameSync", false, "Separater", "=", "SepLen", 8, "PwTimeout", 120000L, "ClipTimeout", 900000L,
                "ScreenOff", true, "ButtonSize", 40, "Browser", false);
        Common.SavePrePassword(context, "pre!");
        Files.write(new File(context.getFilesDir(), "mask").toPath(), "KEY\n".getBytes("UTF-8"));
        SettingActivity setting = open();

        assertEquals("/memo", text(setting, R.id.textViewPath));
        assertTrue(checked(setting, R.id.radioButtonSjis) && checked(setting, R.id.radioButtonCrlf)
                && checked(setting, R.id.radioButtonMonoFont) && checked(setting, R.id.buttonFontS)
                && checked(setting, R.id.buttonColorLight) && !checked(setting, R.id.checkBoxSync));
        tap(setting, R.id.radioButtonUtf);
        tap(setting, R.id.radioButtonLf);
        tap(setting, R.id.radioButtonNormalFont);
        tap(setting, R.id.buttonFontL);
        tap(setting, R.id.buttonColorDark);
        tap(setting, R.id.checkBoxSync);

        tap(setting, "PW");
        assertEquals("pre!", text(setting, R.id.textBoxPassword));
        assertEquals("2", text(setting, R.id.editTextPwTimeout));
        assertEquals("3", text(setting, R.id.editTextClipTimeout));
        assertTrue(checked(setting, R.id.checkBoxScreenOff));
        tap(setting, R.id.checkBoxPwEdit);
        type(setting, R.id.textBoxPassword, "new#1");
        type(setting, R.id.editTextPwTimeout, "5");
        type(setting, R.id.editTextClipTimeout, "1");
        tap(setting, R.id.checkBoxScreenOff);

        tap(setting, "区切り");
        assertEquals("=", text(setting, R.id.textBoxSeparater));
        assertEquals("8", text(setting, R.id.textBoxSepLen));
        assertEquals(lines(Const.DefRegex), text(setting, R.id.textBoxRegex));
        assertTrue(checked(setting, R.id.buttonSizeL) && !checked(setting, R.id.checkBoxBrowser));
        type(setting, R.id.textBoxSeparater, "::");
        type(setting, R.id.textBoxSepLen, "10");
        type(setting, R.id.textBoxRegex, "x\n");
        tap(setting, R.id.buttonSizeS);
        tap(setting, R.id.checkBoxBrowser);

        tap(setting, "マスク");
        assertEquals("KEY\n", text(setting, R.id.textBoxMask));
        type(setting, R.id.textBoxMask, "PIN\n");

        tap(setting, "OK");
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        SharedPreferences prefs = prefs();
        assertEquals("UTF-8", prefs.getString("CharCode", ""));
        assertEquals(0, prefs.getInt("CrCode", -1));
        assertEquals(0, prefs.getInt("FontPitch", -1));
        assertEquals(24, prefs.getInt("FontSize", -1));
        assertEquals(1, prefs.getInt("ColorMode", -1));
        assertTrue(prefs.getBoolean("NameSync", false));
        assertEquals("::", prefs.getString("Separater", ""));
        assertEquals(10, prefs.getInt("SepLen", -1));
        assertEquals(300000L, prefs.getLong("PwTimeout", -1));
        assertEquals(60000L, prefs.getLong("ClipTimeout", -1));
        assertFalse(prefs.getBoolean("ScreenOff", true));
        assertEquals(20, prefs.getInt("ButtonSize", -1));
        assertTrue(prefs.getBoolean("Browser", false));
        assertEquals("new#1", Common.LoadPrePassword(context));
        assertFalse(prefs.contains("PrePassword"));
        assertEquals("x\n", file("regex"));
        assertEquals("PIN\n", file("mask"));

        start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void okIsRefusedWithoutAFolderOrWithABadPrePassword() {
        SettingActivity setting = open();
        tap(setting, "OK");
        assertEquals(context.getString(R.string.MSG_ROOTPATH_ERR), message());
        assertFalse(setting.isFinishing());
        assertFalse(prefs().contains("CharCode"));

        settings("RootPath", treeUri());
        setting = open();
        tap(setting, "PW");
        tap(setting, R.id.checkBoxPwEdit);
        for (String bad : new String[] {"a b", "パス"}) {
            type(setting, R.id.textBoxPassword, bad);
            tap(setting, "OK");
            assertEquals(context.getString(R.string.MSG_BAD_PW_ERR), message());
            assertFalse(setting.isFinishing());
        }
        assertEquals("", Common.LoadPrePassword(context));
        assertFalse(prefs().contains("CharCode"));
    }

    @Test
    public void cancelAndBackLeaveTheStoredSettings() {
        settings("RootPath", treeUri(), "CharCode", "Shift_JIS");
        SettingActivity setting = open();
        tap(setting, R.id.radioButtonUtf);
        tap(setting, "キャンセル");
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());

        setting = open();
        tap(setting, R.id.radioButtonUtf);
        setting.onBackPressed();
        assertTrue(setting.isFinishing());
        assertEquals("Shift_JIS", prefs().getString("CharCode", ""));
    }

    @Test
    public void resetButtonsRestoreTheDefaultLists() throws Exception {
        settings("RootPath", treeUri());
        Files.write(new File(context.getFilesDir(), "regex").toPath(), "a\n".getBytes("UTF-8"));
        Files.write(new File(context.getFilesDir(), "mask").toPath(), "b\n".getBytes("UTF-8"));
        SettingActivity setting = open();
        tap(setting, "区切り");
        tap(setting, "初期値に戻す");
        tap(setting, "マスク");
        tap(setting, "初期値に戻す");
        tap(setting, "OK");
        assertEquals(lines(Const.DefRegex), file("regex"));
        assertEquals(lines(Const.DefMask), file("mask"));
    }

    @Test
    public void templatesAreEditedPerTabAndTheSeparatorIsConverted() throws Exception {
        settings("RootPath", treeUri());
        SettingActivity setting = open();
        tap(setting, "雛形");
        assertEquals("ID/PASSWORD", text(setting, R.id.editTextTemplateTitle));
        assertEquals("ID:\nPASSWORD:\n", text(setting, R.id.editTextTemplateText));
        type(setting, R.id.editTextTemplateTitle, "Web");
        type(setting, R.id.editTextTemplateText, "URL:\nID:\n");
        TabLayout tabs = setting.findViewById(R.id.tabTemplate);
        tabs.getTabAt(1).select();
        assertEquals("銀行口座", text(setting, R.id.editTextTemplateTitle));
        tabs.getTabAt(0).select();
        assertEquals("URL:\nID:\n", text(setting, R.id.editTextTemplateText));
        type(setting, R.id.editTextTemplateTitle, "Wifi");
        tap(setting, "マスク");
        tap(setting, "雛形");
        assertEquals("Wifi", text(setting, R.id.editTextTemplateTitle));

        tap(setting, "区切り");
        for (String separator : new String[] {"=", "", "=>"}) {
            type(setting, R.id.textBoxSeparater, separator);
            tap(setting, "テンプレートの区切り文字を変換");
        }
        tap(setting, "OK");
        assertEquals("Wifi\nURL=>\nID=>\n", file("template1"));
        assertEquals(lines(Const.DefTemplate2).replace(":", "=>"), file("template2"));
        assertEquals(lines(Const.DefTemplate3).replace(":", "=>"), file("template3"));
    }

    @Test
    public void ctbLevelIsAPercentOfTheMeasuredBaseAndWrittenIntoCtbFiles() throws Exception {
        settings("RootPath", treeUri());
        write("a.txt", "a\nhello");
        SettingActivity setting = open();
        tap(setting, "CTB");
        int base = Integer.parseInt(text(setting, R.id.textViewCtbBase).replace("回", ""));
        assertEquals("100%", text(setting, R.id.textViewCtbPercent));
        SeekBar level = setting.findViewById(R.id.seekBarCtbLevel);
        assertEquals(69, level.getMax());
        level.setProgress(1);
        assertEquals("20%", text(setting, R.id.textViewCtbPercent));
        tap(setting, "OK");
        assertEquals(base / 5, prefs().getInt("CtbLevel", -1));

        EditorActivity editor = start(EditorActivity.class, new Intent().putExtra("UriName", uriOf("a.txt"))).get();
        tap(editor, R.id.buttonCnvCtb);
        ((EditText) dialog().findViewById(R.id.editTextPassword2)).setText("abcd");
        tap(dialog().getWindow().getDecorView(), "OK");
        byte[] ctb = Files.readAllBytes(new File(folder, "a.ctb").toPath());
        assertEquals(base / 5, ByteBuffer.wrap(ctb, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertFalse(new File(folder, "a.txt").exists());
    }

    @Test
    public void exactAlarmButtonOpensTheSystemScreenForThisApp() {
        settings("RootPath", treeUri());
        SettingActivity setting = open();
        tap(setting, "PW");
        tap(setting, R.id.buttonExactAlarm);
        Intent intent = shadowOf(setting).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.getAction());
        assertEquals("package:jp.fendatix.tompass", intent.getDataString());
    }
}
