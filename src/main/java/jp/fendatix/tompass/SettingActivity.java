/*
 * Shows the app's settings screen: stored values are loaded into six pages of widgets, the user
 * edits them, and OK writes everything back. The pages are inflated once in onCreate and kept, and
 * ShowTab swaps one at a time into a single ScrollView, so widgets on hidden pages keep their
 * values. LoadPreference fills them from shared preferences and from text files in the app's files
 * directory, and SavePreference reads them back into the same places. Three template strings hold
 * a title line plus body; each is shown on the template page and its edits are stored back
 * whenever that sub-page, the template page or the whole screen is left. The CTB page measures a
 * base count on each visit and stores the chosen level as a percentage of it.
 */
package jp.fendatix.tompass;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.tabs.TabLayout;

/**
 * Must be created with the path row, page buttons and tabMainView present in activity_setting; the
 * public onClick methods take a View so they can serve as button handlers.
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * Key under which the index of the visible page survives recreation.
     */
    private static final String STATE_TAB = "tabPosition";

    /**
     * The position of each button here is the page code used by SelectTab and UnselectTab: 0 main,
     * 1 password, 2 CTB level, 3 separator, 4 mask, 5 template.
     */
    private final int[] TAB_IDS = {
            R.id.tabBtnMain, R.id.tabBtnPassword, R.id.tabBtnCtbLevel,
            R.id.tabBtnSeparate, R.id.tabBtnMask, R.id.tabBtnTemplate
    };
    /**
     * Each page view lives for the whole activity; only its attachment to mainView changes, so
     * SavePreference can read widgets on pages the user never opened.
     */
    private View tab_main;
    private View tab_separate;
    private View tab_mask;
    private View tab_password;
    private View tab_ctb;
    private View tab_template;
    private ScrollView mainView = null;

    /**
     * -1 means no page is attached yet, so the first ShowTab call never returns early and
     * UnselectTab(-1) matches no branch.
     */
    private int currentTab = -1;

    /**
     * Tree document for the chosen folder; OK is refused while it is null or not a directory.
     */
    private DocumentFile root;
    /**
     * Its tag holds the raw tree URI string that is saved and parsed, while its text holds only
     * the decoded name for display.
     */
    private TextView textViewPath;

    private RadioButton buttonUtf;
    private RadioButton buttonSjis;
    private RadioButton buttonLf;
    private RadioButton buttonCrlf;
    private CheckBox checkboxPwEdit;
    private EditText textBoxPassword;
    private EditText textBoxPwTimeOut;
    private EditText textBoxClipTimeout;

    private CheckBox checkboxBrowser;
    private EditText textBoxSeparater;
    private EditText textBoxSepLen;
    private EditText textBoxRegex;

    private EditText textBoxMask;

    private CheckBox checkBoxSync;
    private CheckBox checkBoxScreenOff;

    private RadioButton buttonNormalFont;
    private RadioButton buttonMonoFont;
    private RadioButton buttonFontL;
    private RadioButton buttonFontM;
    private RadioButton buttonFontS;
    private RadioButton buttonSizeL;
    private RadioButton buttonSizeM;
    private RadioButton buttonSizeS;
    private RadioButton buttonColorLight;
    private RadioButton buttonColorDark;
    private Button buttonExactAlarm;

    /**
     * Full paths under getFilesDir(), set in onCreate before LoadPreference reads them.
     */
    private String file_regex;
    private String file_mask;
    private String file_template1;
    private String file_template2;
    private String file_template3;

    private TabLayout tabBarTemplate;
    private EditText templateTitle;
    private EditText templateText;
    /**
     * Each template is one string whose first line is the title and whose remaining lines are the
     * body.
     */
    private String template1;
    private String template2;
    private String template3;

    /**
     * Separator text the templates currently contain, which the next conversion replaces.
     */
    private String curSeparater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        // Needed before the path row is colored below and by the later click handlers.
        res = getResources();

        mainView = findViewById(R.id.tabMainView);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent, since SelectTab attaches them to mainView one at a time.
        tab_main = inflater.inflate(R.layout.tab_main, null);
        tab_password = inflater.inflate(R.layout.tab_password, null);
        tab_ctb = inflater.inflate(R.layout.tab_ctblevel, null);
        tab_separate = inflater.inflate(R.layout.tab_separate, null);
        tab_mask = inflater.inflate(R.layout.tab_mask, null);
        tab_template = inflater.inflate(R.layout.tab_template, null);

        tabBarTemplate = tab_template.findViewById(R.id.tabTemplate);
        tabBarTemplate.addOnTabSelectedListener(onTemplateTabSelect);

        textViewPath = tab_main.findViewById(R.id.textViewPath);
        buttonUtf = tab_main.findViewById(R.id.radioButtonUtf);
        buttonSjis = tab_main.findViewById(R.id.radioButtonSjis);
        buttonLf = tab_main.findViewById(R.id.radioButtonLf);
        buttonCrlf = tab_main.findViewById(R.id.radioButtonCrlf);
        buttonNormalFont = tab_main.findViewById(R.id.radioButtonNormalFont);
        buttonMonoFont = tab_main.findViewById(R.id.radioButtonMonoFont);
        buttonFontL = tab_main.findViewById(R.id.buttonFontL);
        buttonFontM = tab_main.findViewById(R.id.buttonFontM);
        buttonFontS = tab_main.findViewById(R.id.buttonFontS);
        buttonColorLight = tab_main.findViewById(R.id.buttonColorLight);
        buttonColorDark = tab_main.findViewById(R.id.buttonColorDark);

        checkBoxSync = tab_main.findViewById(R.id.checkBoxSync);

        textBoxSeparater = tab_separate.findViewById(R.id.textBoxSeparater);
        textBoxSepLen = tab_separate.findViewById(R.id.textBoxSepLen);
        textBoxRegex = tab_separate.findViewById(R.id.textBoxRegex);
        buttonSizeL = tab_separate.findViewById(R.id.buttonSizeL);
        buttonSizeM = tab_separate.findViewById(R.id.buttonSizeM);
        buttonSizeS = tab_separate.findViewById(R.id.buttonSizeS);
        checkboxBrowser = tab_separate.findViewById(R.id.checkBoxBrowser);

        textBoxMask = tab_mask.findViewById(R.id.textBoxMask);

        checkboxPwEdit = tab_password.findViewById(R.id.checkBoxPwEdit);
        checkboxPwEdit.setOnCheckedChangeListener(this::onPwEditChecked);
        textBoxPassword = tab_password.findViewById(R.id.textBoxPassword);
        textBoxPwTimeOut = tab_password.findViewById(R.id.editTextPwTimeout);
        textBoxClipTimeout = tab_password.findViewById(R.id.editTextClipTimeout);
        checkBoxScreenOff = tab_password.findViewById(R.id.checkBoxScreenOff);
        buttonExactAlarm = tab_password.findViewById(R.id.buttonExactAlarm);
        buttonExactAlarm.setOnClickListener(this::onClickExactAlarm);
        // Sets the label once here; onResume refreshes it after the user returns from system
        // settings.
        UpdateAlarmButton();

        buttonCtbMeasure = tab_ctb.findViewById(R.id.buttonCtbMeasure);
        buttonCtbMeasure.setOnClickListener(this::onClickCtbMeasure);
        textViewCtbBase = tab_ctb.findViewById(R.id.textViewCtbBase);
        textViewCtbPercent = tab_ctb.findViewById(R.id.textViewCtbPercent);
        seekBarCtbLevel = tab_ctb.findViewById(R.id.seekBarCtbLevel);
        seekBarCtbLevel.setOnSeekBarChangeListener(ctbLevelChange);

        templateTitle = tab_template.findViewById(R.id.editTextTemplateTitle);
        templateText = tab_template.findViewById(R.id.editTextTemplateText);

        // These paths must exist before LoadPreference, which reads all five files.
        file_regex = getFilesDir() + "/" + "regex";
        file_mask = getFilesDir() + "/" + "mask";
        file_template1 = getFilesDir() + "/" + "template1";
        file_template2 = getFilesDir() + "/" + "template2";
        file_template3 = getFilesDir() + "/" + "template3";

        // LoadPreference puts the stored URI string into the tag parsed next; if parsing fails the
        // exception is swallowed and root stays null, which colors the path row with the alart
        // color.
        LoadPreference();
        try {
            root = DocumentFile.fromTreeUri(this, Uri.parse((String) textViewPath.getTag()));
        }catch (Exception e) {
        }
        if (root == null || !root.isDirectory()) {
            textViewPath.setBackgroundColor(res.getColor(R.color.alart));
        }

        // Page 0 is shown first; a restored index then replaces it, and a restored 0 returns early
        // in ShowTab because it is already current.
        ShowTab(0);
        if (savedInstanceState != null) {
            ShowTab(savedInstanceState.getInt(STATE_TAB, 0));
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentTab is still -1 only if no page was ever shown.
        outState.putInt(STATE_TAB, currentTab);
    }

    /**
     * A view whose id is not in TAB_IDS changes nothing.
     */
    public void onClickTab(View view) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (view.getId() == TAB_IDS[i]) {
                ShowTab(i);
                break;
            }
        }
    }
    /**
     * The early return matters because a ScrollView holds one direct child, so adding a page that
     * is already attached would fail; for the same reason the old page is removed before the new
     * one is added.
     */
    private void ShowTab(int tabCode) {
        if (tabCode == currentTab) {
            return;
        }
        UnselectTab(currentTab);
        SelectTab(tabCode);
        currentTab = tabCode;
        // Every page button is restyled, so exactly the current one is selected and bold.
        for (int i=0; i<TAB_IDS.length; i++) {
            Button btn = findViewById(TAB_IDS[i]);
            btn.setSelected(i == tabCode);
            btn.setTypeface((i == tabCode ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT));
        }
    }

    /**
     * Fills every page's widgets, whether or not that page is visible, and caches the three
     * templates for the template page.
     */
    private void LoadPreference() {
        SharedPreferences pref = getSharedPreferences(Const.PREFERENCE_MAIN, MODE_PRIVATE);
        // With no stored path the tag becomes an empty string, which SavePreference later treats
        // as "no folder chosen".
        textViewPath.setTag(String.valueOf(pref.getString(Const.Key.RootPath, "")));
        textViewPath.setText(Common.getDecodePathName((String) textViewPath.getTag()));

        // Any stored value other than the SJIS constant, including an unknown one, selects UTF-8;
        // the radio pairs below fall back to their default button the same way.
        String CharCode = pref.getString(Const.Key.CharCode, Const.CharCode.utf8);
        if (CharCode.equals(Const.CharCode.sjis)) {
            buttonSjis.setChecked(true);
        } else {
            buttonUtf.setChecked(true);
        }
        int CrCode = pref.getInt(Const.Key.CrCode, Const.CrCode.Def);
        if (CrCode == Const.CrCode.Win) {
            buttonCrlf.setChecked(true);
        } else {
            buttonLf.setChecked(true);
        }
        int FontPitch = pref.getInt(Const.Key.FontPitch, Const.FontType.normal);
        if (FontPitch == Const.FontType.monospace) {
            buttonMonoFont.setChecked(true);
        } else {
            buttonNormalFont.setChecked(true);
        }
        int FontSize = pref.getInt(Const.Key.FontSize, Const.FontSize.M);
        if (FontSize == Const.FontSize.L) {
            buttonFontL.setChecked(true);
        } else if (FontSize == Const.FontSize.S) {
            buttonFontS.setChecked(true);
        } else {
            buttonFontM.setChecked(true);
        }
        int ColorMode = pref.getInt(Const.Key.ColorMode, Const.ColorMode.Light);
        if (ColorMode == Const.ColorMode.Dark) {
            buttonColorDark.setChecked(true);
        } else {
            buttonColorLight.setChecked(true);
        }

        checkboxBrowser.setChecked(pref.getBoolean(Const.Key.Browser, true));

        checkBoxSync.setChecked(pref.getBoolean(Const.Key.NameSync, true));

        curSeparater = pref.getString(Const.Key.Separater, Const.DefSep);
        textBoxSeparater.setText(curSeparater);
        textBoxSepLen.setText( String.valueOf(pref.getInt(Const.Key.SepLen, Const.DefSepLen)));

        // An empty or missing file shows the built-in list instead; the view argument is unused
        // there, so null is passed.
        String regex = TextFile.Read(this, file_regex, "UTF-8");
        if (regex.length() == 0) {
            onClickInitRegex(null);
        } else {
            textBoxRegex.setText(regex);
        }

        String mask = TextFile.Read(this, file_mask, "UTF-8");
        if (mask.length() == 0) {
            onClickInitMask(null);
        } else {
            textBoxMask.setText(mask);
        }

        textBoxPassword.setText(Common.LoadPrePassword(this));
        // Timeouts are stored in milliseconds; a value at or below zero or above 600000 falls back
        // to DefTimeout, and the rest is shown in whole minutes, so 300000 shows 5 and 90000 shows
        // 1 because integer division truncates.
        long Pwtimeout = pref.getLong(Const.Key.PwTimeout, Const.DefTimeout);
        if (Pwtimeout <=0 || Pwtimeout >600000) {
            Pwtimeout = Const.DefTimeout;
        }
        Pwtimeout = Pwtimeout / 60000;
        textBoxPwTimeOut.setText(String.valueOf(Pwtimeout));
        long ClipTimeout = pref.getLong(Const.Key.ClipTimeout, Const.DefTimeout);
        if (ClipTimeout <=0 || ClipTimeout >600000) {
            ClipTimeout = Const.DefTimeout;
        }
        ClipTimeout = ClipTimeout / 60000;
        textBoxClipTimeout.setText(String.valueOf(ClipTimeout));
        checkBoxScreenOff.setChecked(pref.getBoolean(Const.Key.ScreenOff, false));

        int ButtonSize = pref.getInt(Const.Key.ButtonSize, Const.ButtonWidth.M);
        if (ButtonSize == Const.ButtonWidth.L) {
            buttonSizeL.setChecked(true);
        } else if (ButtonSize == Const.ButtonWidth.S) {
            buttonSizeS.setChecked(true);
        } else {
            buttonSizeM.setChecked(true);
        }

        template1 = TextFile.Read(this, file_template1, "UTF-8");
        template2 = TextFile.Read(this, file_template2, "UTF-8");
        template3 = TextFile.Read(this, file_template3, "UTF-8");
        // A missing template is rebuilt from its default lines, each ending in a newline, which
        // also gives SelectTemplateTab the newline it splits on.
        if (template1.length() == 0) {
            for (int i=0; i< Const.DefTemplate1.length; i++) {
                template1 += Const.DefTemplate1[i];
                template1 += "\n";
            }
        }
        if (template2.length() == 0) {
            for (int i=0; i< Const.DefTemplate2.length; i++) {
                template2 += Const.DefTemplate2[i];
                template2 += "\n";
            }
        }
        if (template3.length() == 0) {
            for (int i=0; i< Const.DefTemplate3.length; i++) {
                template3 += Const.DefTemplate3[i];
                template3 += "\n";
            }
        }
    }
    /**
     * Returns false, writing nothing at all, only when no folder path is set; otherwise it writes
     * preferences, password and text files and returns true.
     */
    private boolean SavePreference() {
        String rootPath = (String) textViewPath.getTag();
        if (rootPath.length() == 0) {
            return false;
        }
        String CharCode = Const.CharCode.utf8;
        if (buttonSjis.isChecked()) {
            CharCode = Const.CharCode.sjis;
        }
        int CrCode = buttonCrlf.isChecked() ? Const.CrCode.Win : Const.CrCode.Def;
        int FontPitch = buttonMonoFont.isChecked() ? Const.FontType.monospace : Const.FontType.normal;
        int FontSize = buttonFontL.isChecked() ? Const.FontSize.L :
                buttonFontS.isChecked() ? Const.FontSize.S : Const.FontSize.M;
        // Each number keeps its default when the field does not parse, such as an empty field.
        int separaterLen = Const.DefSepLen;
        try {
            separaterLen = Integer.valueOf(textBoxSepLen.getText().toString());
        } catch (Exception e) {
        }
        long pwTimeOut = Const.DefTimeout;
        try {
            // Minutes entered become milliseconds, so 3 is stored as 180000; no range is checked
            // here, and a value above 600000 is replaced by DefTimeout on the next load.
            pwTimeOut = Long.valueOf(textBoxPwTimeOut.getText().toString()) * 60000;
        } catch (Exception e) {
        }
        long ClipTimeout = Const.DefTimeout;
        try {
            ClipTimeout = Long.valueOf(textBoxClipTimeout.getText().toString()) * 60000;
        } catch (Exception e) {
        }
        int ButtonSize = buttonSizeL.isChecked() ? Const.ButtonWidth.L :
                buttonSizeS.isChecked() ? Const.ButtonWidth.S : Const.ButtonWidth.M;
        int ColorMode = buttonColorDark.isChecked() ? Const.ColorMode.Dark : Const.ColorMode.Light;

        String separater = textBoxSeparater.getText().toString();
        String viewPassword = textBoxPassword.getText().toString();

        SharedPreferences pref = getSharedPreferences(Const.PREFERENCE_MAIN, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Const.Key.RootPath, rootPath);
        editor.putString(Const.Key.CharCode, CharCode);
        editor.putInt(Const.Key.CrCode, CrCode);
        editor.putInt(Const.Key.FontPitch, FontPitch);
        editor.putInt(Const.Key.FontSize, FontSize);
        editor.putBoolean(Const.Key.NameSync, checkBoxSync.isChecked());
        editor.putString(Const.Key.Separater, separater);
        editor.putInt(Const.Key.SepLen, separaterLen);

        editor.putBoolean(Const.Key.Browser, checkboxBrowser.isChecked());

        // The password goes through Common rather than this editor, so it is written even though
        // apply() runs afterwards.
        Common.SavePrePassword(this, viewPassword);
        editor.putLong(Const.Key.PwTimeout, pwTimeOut);
        editor.putLong(Const.Key.ClipTimeout, ClipTimeout);
        editor.putBoolean(Const.Key.ScreenOff, checkBoxScreenOff.isChecked());

        editor.putInt(Const.Key.ButtonSize, ButtonSize);
        editor.putInt(Const.Key.ColorMode, ColorMode);
        // A level is written only when the CTB page is showing at save time, because ctbBaseLevel
        // is measured only while that page is open.
        if (ctbTabShown) {
            // Progress p means (p+1)*10 percent of the base, so base 5000 with p 14 gives
            // 5000*150/100 = 7500; the long cast keeps the product from overflowing int, and the
            // result is at least 1.
            int ctbLevel = (int) ((long) ctbBaseLevel * (seekBarCtbLevel.getProgress() + 1) * 10 / 100);
            if (ctbLevel < 1) {
                ctbLevel = 1;
            }
            editor.putInt(Const.Key.CtbLevel, ctbLevel);
        }
        editor.apply();

        String regex = textBoxRegex.getText().toString();
        TextFile.Write(this, file_regex, regex, "UTF-8", "\n");
        String mask = textBoxMask.getText().toString();
        TextFile.Write(this, file_mask, mask, "UTF-8", "\n");
        // Takes in the visible template sub-page's fields first; if the template page was never
        // opened the title field is empty and the templates stay as loaded.
        UnselectTemplateTab(tabBarTemplate.getSelectedTabPosition());
        TextFile.Write(this, file_template1, template1, "UTF-8", "\n");
        TextFile.Write(this, file_template2, template2, "UTF-8", "\n");
        TextFile.Write(this, file_template3, template3, "UTF-8", "\n");
        return true;
    }

    /**
     * Attaches one page and refreshes what that page shows each time it opens.
     */
    private void SelectTab(int tabCode) {
        if (tabCode == 0) {
            mainView.addView(tab_main);
        } else if (tabCode == 1) {
            mainView.addView(tab_password);
            // Reapplies the masked or editable state of the password box to match its checkbox.
            onPwEditChecked(null, checkboxPwEdit.isChecked());
        } else if (tabCode == 2) {
            mainView.addView(tab_ctb);
            ctbTabShown = true;
            // Measuring must come first, because InitCtbLevel divides by the base it sets.
            MeasureCtbBase();
            InitCtbLevel();
        } else if (tabCode == 3) {
            mainView.addView(tab_separate);
        } else if (tabCode == 4) {
            mainView.addView(tab_mask);
        } else if (tabCode == 5) {
            mainView.addView(tab_template);
            // Loads the fields from the cached template of whichever sub-page is selected.
            SelectTemplateTab(tabBarTemplate.getSelectedTabPosition());
        }
    }
    /**
     * Codes outside 0..5, such as the initial -1, detach nothing.
     */
    private void UnselectTab(int tabCode) {
        if (tabCode == 0) {
            mainView.removeView(tab_main);
        } else if (tabCode == 1) {
            mainView.removeView(tab_password);
        } else if (tabCode == 2) {
            mainView.removeView(tab_ctb);
            ctbTabShown = false;
        } else if (tabCode == 3) {
            mainView.removeView(tab_separate);
        } else if (tabCode == 4) {
            mainView.removeView(tab_mask);
        } else if (tabCode == 5) {
            // The page's edits are taken in first, as SelectTab reloads its fields from the
            // templates.
            UnselectTemplateTab(tabBarTemplate.getSelectedTabPosition());
            mainView.removeView(tab_template);
        }
    }
    private Resources res;

    private int ctbBaseLevel = 0;
    private Button buttonCtbMeasure;
    private TextView textViewCtbBase;
    private TextView textViewCtbPercent;
    private SeekBar seekBarCtbLevel;
    private Boolean ctbTabShown = false;
    /**
     * Measures a fresh base count, hands it to CtbFile as the device calibration and shows it with
     * the percentage next to the slider.
     */
    private void MeasureCtbBase() {
        ctbBaseLevel = CtbFile.CalibrateLevel(100);
        CtbFile.SetDeviceCalibration(ctbBaseLevel);
        textViewCtbBase.setText(String.valueOf(ctbBaseLevel) + "回");
        UpdateCtbPercent();
    }
    /**
     * Converts the stored level back to a slider step: a level below 1 means 100%, the percentage
     * is clamped to 10..700 and rounded down to a multiple of 10, so stored 7850 with base 5000
     * gives 157, then 150, and step 14.
     */
    private void InitCtbLevel() {
        int ctbLevel = Common.LoadCtbLevel(this);
        if (ctbLevel < 1) {
            ctbLevel = ctbBaseLevel;
        }
        int per = (int) ((long) ctbLevel * 100 / ctbBaseLevel);
        if (per < 10) {
            per = 10;
        }
        if (per > 700) {
            per = 700;
        }
        if (per % 10 != 0) {
            per = per / 10 * 10;
        }
        // Steps 0..69 stand for 10%..700% in steps of ten.
        seekBarCtbLevel.setProgress(per / 10 - 1);
        UpdateCtbPercent();
    }
    /**
     * Only progress changes matter; the label follows every move, whether by the user or by
     * setProgress.
     */
    private SeekBar.OnSeekBarChangeListener ctbLevelChange
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            UpdateCtbPercent();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * The inverse of InitCtbLevel's mapping: step 14 shows 150%.
     */
    private void UpdateCtbPercent() {
        textViewCtbPercent.setText(String.valueOf((seekBarCtbLevel.getProgress() + 1) * 10) + "%");
    }
    /**
     * Re-measures the base without moving the slider, so the same percentage now stands for a
     * different stored level.
     */
    public void onClickCtbMeasure(View view) {
        MeasureCtbBase();
    }

    /**
     * The unselect callback stores the fields under the sub-page being left, and the select
     * callback then fills them from the new one.
     */
    private TabLayout.OnTabSelectedListener onTemplateTabSelect
            = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab selectedTab) {
            SelectTemplateTab(selectedTab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab unselectedTab) {
            UnselectTemplateTab(unselectedTab.getPosition());
        }

        @Override
        public void onTabReselected(TabLayout.Tab reselectedTab) {
        }
    };
    /**
     * Positions other than 1 and 2 show template1; split with limit 2 keeps every later newline in
     * the body, and the text needs at least one newline so that data[1] exists.
     */
    private void SelectTemplateTab(int tabPos) {
        String template = template1;
        if (tabPos == 1) {
            template = template2;
        } else if (tabPos == 2) {
            template = template3;
        }
        String[] data = template.split("\n", 2);
        templateTitle.setText(data[0]);
        templateText.setText(data[1]);
    }
    /**
     * Joins title and body back into one string under the given position; an empty title leaves
     * that template as it was, and positions above 2 store nothing.
     */
    private void UnselectTemplateTab(int tabPos) {
        String title = templateTitle.getText().toString();
        if (title.length() == 0) {
            return;
        }
        title += "\n";
        title += templateText.getText().toString();
        if (tabPos == 0) {
            template1 = title;
        } else if (tabPos == 1) {
            template2 = title;
        } else if (tabPos == 2) {
            template3 = title;
        }
    }

    /**
     * Handles the result of the folder picker started by onClickPath.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        switch (request) {
            case Const.Request.DIRECTORY_SELECT:
                if (result == RESULT_OK) {
                    Uri uri = data.getData();
                    // Persisting read permission keeps the tree URI usable after the app restarts,
                    // which the stored path depends on.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    textViewPath.setTag(uri.toString());
                    textViewPath.setText(Common.getDecodePathName(uri.toString()));
                    root = DocumentFile.fromTreeUri(this, Uri.parse(uri.toString()));
                    // The row's color shows whether the new URI is a readable folder, the same
                    // test onClickOk applies.
                    if (root.isDirectory()) {
                        textViewPath.setBackgroundColor(res.getColor(R.color.button));
                    } else {
                        textViewPath.setBackgroundColor(res.getColor(R.color.alart));
                    }
                }
                break;
            // Any other request code clears the path, so SavePreference would then refuse to save
            // until a folder is picked again.
            default:
                textViewPath.setTag("");
                textViewPath.setText("-");
        }
    }

    public void onClickPath(View view) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Const.Request.DIRECTORY_SELECT);
    }

    /**
     * Checked shows the password as plain text and enables editing; unchecked masks it and
     * disables the box, and SelectTab calls it with a null view.
     */
    public void onPwEditChecked(CompoundButton view, boolean isChecked) {
        if (isChecked) {
            textBoxPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            textBoxPassword.setEnabled(true);
            textBoxPassword.requestFocus();
        } else {
            textBoxPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            textBoxPassword.setEnabled(false);
        }
    }
    /**
     * Exact-alarm permission can only be queried from Android 12 (API level S) on, so below that
     * the button is hidden; otherwise its label reports whether exact alarms are allowed.
     */
    private void UpdateAlarmButton() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            buttonExactAlarm.setVisibility(View.GONE);
        } else {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am.canScheduleExactAlarms()) {
                buttonExactAlarm.setText("タイマー処理の権限設定（許可済み）");
            } else {
                buttonExactAlarm.setText("タイマー処理の権限設定（未許可: 時刻がずれます）");
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        UpdateAlarmButton();
    }
    /**
     * Opens the system screen for this app's exact-alarm permission; a failure to start it is
     * ignored.
     */
    public void onClickExactAlarm(View view) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            // nothing to do.
        }
    }
    /**
     * Replaces every occurrence of the previous separator in all three templates with the one now
     * typed, for example turning each "----" into "====".
     */
    public void onClickSeparaterConv(View view) {
        String separater = textBoxSeparater.getText().toString();
        // an empty old separater would match between every character
        if (separater.length() != 0 && curSeparater.length() != 0) {
            template1 = template1.replace(curSeparater, separater);
            template2 = template2.replace(curSeparater, separater);
            template3 = template3.replace(curSeparater, separater);
        }
        // The template page's fields then show the converted text, so saving them back does not
        // undo the conversion; leaving that page already took its edits in.
        SelectTemplateTab(tabBarTemplate.getSelectedTabPosition());
        // Updated even when no replacement happened, so a later conversion starts from the new
        // text; an empty one is not taken, so a later conversion still finds the old one.
        if (separater.length() != 0) {
            curSeparater = separater;
        }
    }

    /**
     * Replaces the regex box with the built-in lines, each ending in a newline; nothing is written
     * until OK.
     */
    public void onClickInitRegex(View view) {
        String[] defVal = Const.DefRegex;
        textBoxRegex.setText("");
        for (int i = 0; i < defVal.length; i++) {
            textBoxRegex.append(defVal[i]);
            textBoxRegex.append("\n");
        }
    }
    /**
     * Same as onClickInitRegex, but for the mask box.
     */
    public void onClickInitMask(View view) {
        String[] defVal = Const.DefMask;
        textBoxMask.setText("");
        for (int i = 0; i < defVal.length; i++) {
            textBoxMask.append(defVal[i]);
            textBoxMask.append("\n");
        }
    }

    /**
     * RESULT_CANCELED is set only when a folder path is already stored; either way, the default
     * back handling runs afterwards.
     */
    @Override
    public void onBackPressed() {
        onClickCancel(null);
        super.onBackPressed();
    }
    /**
     * Checks run in order: a usable folder, then the password's characters, then the save itself;
     * a bad password marks the box with the alart color and leaves the screen open.
     */
    public void onClickOk(View view) {
        if (root == null || !root.isDirectory()) {
            Common.MessageShow(this, getString(R.string.MSG_ROOTPATH_ERR));
        } else {
            if (PasswordText.CheckInvalidChar(textBoxPassword.getText().toString())) {
                textBoxPassword.setBackgroundColor(res.getColor(R.color.alart));
                Common.MessageShow(this, getString(R.string.MSG_BAD_PW_ERR));
                return;
            }
            if (SavePreference()) {
                setResult(RESULT_OK);
                finish();
                // Zero animation ids make the screen close without a transition.
                overridePendingTransition(0, 0);
            } else {
                Common.MessageShow(this, getString(R.string.MSG_ROOTPATH_ERR));
            }
        }
    }
    /**
     * With no stored folder path the screen stays open, so the app never returns without a root
     * folder; otherwise it closes with nothing saved.
     */
    public void onClickCancel(View view) {
        SharedPreferences pref = getSharedPreferences(Const.PREFERENCE_MAIN, MODE_PRIVATE);
        if (pref.getString(Const.Key.RootPath,"").length() == 0) {
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0,0);
    }

}
