/*
 * Opens one note file, shows it for editing and writes it back as plain text or in one of the
 * encrypted formats named by its extension. The whole text travels as a single string: LoadFile
 * reads it through TextFile, ChiFile, CtaFile or CtbFile, RefreshView splits it into panels held
 * in PanelList, and GetPanelText joins the panels back before SaveFile writes them. The visibility
 * of the save button doubles as the unsaved-changes flag, which the exit prompt and the backup
 * logic both read. The in-memory password TomboPassword and the current path OpenFilePath are
 * shared across the handlers. So are the timers chosen by extension: a password-clear timer for
 * plain files, and an auto-close timer with a wake lock for encrypted ones.
 */
package jp.fendatix.tompass;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditorActivity extends AppCompatActivity {

    private LinearLayout  panelRoot;            //エディターリスト表示領域
    private TextView      textViewTitle;        //ファイル名表示
    private ImageButton   buttonPw;             //パスワードボタン
    private ImageButton   buttonTxt;            //暗号化解除ボタン
    private ImageButton   buttonChi;            //chi暗号化ボタン
    private ImageButton   buttonCtb;            //ctb暗号化ボタン
    private ImageButton   buttonSjis;           //Shift_JIS
    private ImageButton   buttonUtf;            //UTF-8
    private Button        buttonMash;           //マッシュアップ送信ボタン
    private ImageButton   buttonSave;           //保存ボタン
    private ImageButton   buttonMask;           //マスクボタン

    /**
     * Holds the panels in the same order they are added to panelRoot, so a child index in
     * panelRoot is also an index here; onClickSeparateButton relies on that.
     */
    private ArrayList<View> PanelList  = new ArrayList<View>();         //エディター行リスト
    /**
     * Settings filled by LoadPreference; charCode and crCode here, not the reload button last
     * pressed, decide the encoding and line ending every save uses.
     */
    private Parameter       parameter  = new Parameter();

    /**
     * Password handed to the encrypted file readers and writers; an empty string means none is
     * known yet, which makes saving or converting an encrypted file ask for one first.
     */
    private String         TomboPassword = "";

    /**
     * Path of the open file, read through the Common URI helpers; save, rename and type change
     * replace it, and the timer methods decide what to do by its extension.
     */
    private String  OpenFilePath;
    private Resources res;

    private Boolean IsMashCall         = false; //マッシュアップ呼び出しフラグ
    private Boolean IsSaved            = false; //保存・変更あったかフラグ。呼び出し元へ渡す
    private Boolean IsAutoClose        = false; //自動閉鎖で終了したかフラグ
    /**
     * First line of the text most recently written by SaveFile; SyncFileName derives the new file
     * name from it, so SaveFile must have run first.
     */
    private String  SaveFirstLine      = "";    //保存時の先頭行

    private String  BackupPath         = "";    //バックアップファイルパス
    private Boolean IsBackupped        = false; //▶バックアップ済み

    /**
     * Partial wake lock held while the auto-close timer runs for an encrypted file, keeping the
     * CPU awake so the delayed close can fire with the screen off.
     */
    private PowerManager.WakeLock wakeLock;

    private AutoCloseReceiver AutoCloseReceiver;
    private PasswordDialog    passwdDialog;
    private YesNoDialog       saveDialog;

    private int EditMode               = Const.EDIT_SEPARATE;     //編集画面モード　0:セパレートモード 1:全文編集モード
    /**
     * Target extension chosen by onClickToCrypt or onClickChangePw; it lives in a field because
     * the conversion resumes in onPasswdDialogResult after a password prompt.
     */
    private String newExt              = ".txt";
    /**
     * One watcher shared by every editable field; it is attached only after the panels are filled,
     * so loading text does not mark the document changed.
     */
    private OnChangeText onChangeText  = new OnChangeText();


    /**
     * Reads settings, then the launch intent, and only then sets up the buttons, because
     * InitButtons reads IsMashCall and parameter.masking. res is assigned before LoadPreference,
     * which uses it for the screen width. The cached password is loaded before LoadFile so an
     * encrypted file can open without a prompt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        //--- リソースの取得 ---
        panelRoot     = findViewById(R.id.panelRoot);
        textViewTitle = findViewById(R.id.textViewTitle);
        buttonPw      = findViewById(R.id.buttonPw);
        buttonTxt     = findViewById(R.id.buttonCnvTxt);
        buttonChi     = findViewById(R.id.buttonCnvChi);
        buttonCtb     = findViewById(R.id.buttonCnvCtb);
        buttonSjis    = findViewById(R.id.buttonReloadSjis);
        buttonUtf     = findViewById(R.id.buttonReloadUtf);
        buttonMash    = findViewById(R.id.buttonMashSend2);
        buttonSave    = findViewById(R.id.buttonSave);
        buttonMask    = findViewById(R.id.buttonMask);
        res           = getResources();

        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TomPass::Wakelock");

        //--- 設定値読み込み ---
        LoadPreference();

        //--- Bundleの取得 ---
        Intent intent = getIntent();
        // Extras from the launching screen: the file path, and the mash call flag that shows the
        // send button and makes label taps return their value instead of copying it.
        OpenFilePath = intent.getStringExtra(Const.PARAM_URINAME);
        IsMashCall   = intent.getBooleanExtra(Const.PARAM_MASHCALL, false);

        // Lower-cased extension including the dot, e.g. a path ending in 'Memo.CHI' gives '.chi';
        // it chooses the button states and the unsupported-format exits below.
        String filter = Common.getUriExtName(OpenFilePath).toLowerCase();

        //--- ボタン初期化 ---
        InitButtons(filter);

        //--- 画面タイトル表示 ---
        textViewTitle.setText(Common.getDecodeRelative(parameter.rootPath, OpenFilePath));

        //--- 暗号化サポート外 ---
        if (filter.equals(".cta") && !CtaFile.IsCryptSupport()) {
            // A .cta file whose format reports no crypt support closes the screen at once, without
            // a message and before anything is read.
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        //--- ctb暗号化サポート外 ---
        if (filter.equals(".ctb") && !CtbFile.IsCryptSupport()) {
            Common.MessageShow(this, getString(R.string.MSG_UNSUPPRT_CTB));
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        //--- パスワードキャッシュを読み込む ---
        TomboPassword = Common.LoadPwCache(this);

        //--- ファイルを読み込む ---
        LoadFile(parameter.charCode);

        //--- 画面消灯イベント登録  ---
        if (parameter.screenoff) {
            // The screen-off receiver exists only when that setting is on; onDestroy and the
            // auto-close task unregister it under the same condition.
            AutoCloseReceiver = new AutoCloseReceiver();
            IntentFilter filterIntent = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(AutoCloseReceiver, filterIntent);
        }
    }

    //--------------------------------------------------------------------------
    //--- ボタン初期化
    //--------------------------------------------------------------------------
    private void InitButtons(String filter) {

        // Marks the current format's button as selected and shows the password button only for the
        // encrypted formats. A .cta file selects none of the three format buttons, and an
        // extension outside the four leaves the buttons as they were. ChangeFileType calls this
        // again after a conversion.
        if (filter.equals(".txt")){
            buttonTxt.setSelected(true);
            buttonChi.setSelected(false);
            buttonCtb.setSelected(false);
            buttonPw.setVisibility(View.INVISIBLE);
        }
        if (filter.equals(".chi")){
            buttonTxt.setSelected(false);
            buttonChi.setSelected(true);
            buttonCtb.setSelected(false);
            buttonPw.setVisibility(View.VISIBLE);
        }
        if (filter.equals(".ctb")){
            buttonTxt.setSelected(false);
            buttonChi.setSelected(false);
            buttonCtb.setSelected(true);
            buttonPw.setVisibility(View.VISIBLE);
        }
        if (filter.equals(".cta")){
            buttonTxt.setSelected(false);
            buttonChi.setSelected(false);
            buttonCtb.setSelected(false);
            buttonPw.setVisibility(View.VISIBLE);
        }
        //マッシュアップの場合はマッシュボタンを表示
        if (IsMashCall){
            buttonMash.setVisibility(View.VISIBLE);
        } else {
            buttonMash.setVisibility(View.GONE);
        }
        //マスクの場合はマスクボタンを強調
        if (parameter.masking){
            buttonMask.setSelected(true);
        }
    }

    //--------------------------------------------------------------------------
    //--- 設定値読み込み
    //--------------------------------------------------------------------------
    private void LoadPreference() {
        // Copies the stored settings into parameter, falling back to the Const defaults for any
        // key that was never written.
        SharedPreferences data;
        data = getSharedPreferences(Const.PREFERENCE_MAIN, Activity.MODE_PRIVATE);

        parameter.rootPath     = data.getString(Const.Key.RootPath  , "");
        parameter.charCode     = data.getString(Const.Key.CharCode  , Const.CharCode.utf8);
        int crCode             = data.getInt   (Const.Key.CrCode, Const.CrCode.Def);
        // The stored value is a choice code; only the Windows choice maps to Const.WinCrCode, and
        // any other stored value falls back to Const.DefCrCode.
        if (crCode == Const.CrCode.Win) {
            parameter.crCode = Const.WinCrCode;
        } else {
            parameter.crCode = Const.DefCrCode;
        }
        parameter.fontPitch    = data.getInt   (Const.Key.FontPitch, Const.FontType.normal);
        parameter.fontSize     = data.getInt   (Const.Key.FontSize,  Const.FontSize.M);
        parameter.sync         = data.getBoolean (Const.Key.NameSync, true);
        parameter.separater    = data.getString(Const.Key.Separater  , Const.DefSep);
        parameter.seplen       = data.getInt   (Const.Key.SepLen, Const.DefSepLen);
        parameter.browser      = data.getBoolean (Const.Key.Browser, true);
        parameter.masking      = data.getBoolean (Const.Key.Masking, true);
        parameter.timeout_pw   = data.getLong  (Const.Key.PwTimeout, Const.DefTimeout);
        parameter.timeout_clip = data.getLong  (Const.Key.ClipTimeout, Const.DefTimeout);
        parameter.screenoff    = data.getBoolean(Const.Key.ScreenOff, false);

        int digit = data.getInt(Const.Key.ButtonSize, Const.ButtonWidth.M);
        int widthPixel = res.getDisplayMetrics().widthPixels;
        // Button width as a percentage of the screen width; multiplying before dividing keeps
        // integer precision, e.g. 1080 px at 20 gives 1080*20/100 = 216 px, where computing 20/100
        // first would give 0.
        parameter.buttonSize = widthPixel * digit / 100;

        //--- セパレート抑制正規表現を読み込む ---
        String regexList = TextFile.Read(this, this.getFilesDir() + "/regex", "UTF-8");
        // Each line of the regex file is one suppression pattern used by CheckSeparateLine, and an
        // empty file means the built-in Const.DefRegex list. String.split drops trailing empty
        // strings, so a final newline adds no entry, and empty entries elsewhere are skipped
        // later.
        if (regexList.length() == 0) {
            parameter.regex = Const.DefRegex;
        } else {
            parameter.regex = regexList.split("\n");
        }
        //--- マスク対象セパレート行を読み込む ---
        String masklist = TextFile.Read(this, this.getFilesDir() + "/mask", "UTF-8");
        // Each line names a separator label whose value is masked; CheckMaskLine compares labels
        // against these without regard to case.
        if (masklist.length() == 0) {
            parameter.masklist = Const.DefMask;
        } else {
            parameter.masklist = masklist.split("\n");
        }

    }

    //--------------------------------------------------------------------------
    //--- モード切替
    //--------------------------------------------------------------------------
    public void onClickChangeMode(View view) {
        // GetPanelText reads the panels according to EditMode, so the text is captured before the
        // mode flips; RefreshView then rebuilds the panels for the new mode from that string.
        SetAutoCloseTimer();

        String text = GetPanelText();
        if (EditMode == Const.EDIT_SEPARATE) {
            EditMode = Const.EDIT_ALL;
        }
        else
        if (EditMode == Const.EDIT_ALL) {
            EditMode = Const.EDIT_SEPARATE;
        }

        RefreshView(text);
    }

    //--------------------------------------------------------------------------
    //--- 画面更新
    //--------------------------------------------------------------------------
    public void onClickRefreash(View view) {
        // Rebuilding from the joined text re-splits it, so a line edited to gain or lose a
        // separator becomes or stops being a labelled row.
        SetAutoCloseTimer();

        String text = GetPanelText();
        RefreshView(text);
    }

    //--------------------------------------------------------------------------
    //--- 日付挿入
    //--------------------------------------------------------------------------
    public void onClickInputDate(View view) {
        // Inserts the current date as year/month/day with slashes at the cursor, through
        // InsertText, in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        String str = new SimpleDateFormat("yyyy/MM/dd").format(cal.getTime());
        InsertText(str);
    }

    //--------------------------------------------------------------------------
    //--- 時間挿入
    //--------------------------------------------------------------------------
    public void onClickInputTime(View view) {
        Calendar cal = Calendar.getInstance();
        String str = new SimpleDateFormat("HH:mm").format(cal.getTime());
        InsertText(str);
    }

    //--------------------------------------------------------------------------
    //--- パスワード挿入
    //--------------------------------------------------------------------------
    public void onClickInputPw(View view) {
        // PasswordText.CreatePassword builds the string, which is inserted like the date and time;
        // unlike most handlers, these inserts do not restart the auto-close timer themselves.
        String str = PasswordText.CreatePassword();
        InsertText(str);
    }

    //--------------------------------------------------------------------------
    //--- テキスト挿入
    //--------------------------------------------------------------------------
    private void InsertText(String text) {
        // Works on the field that holds focus inside panelRoot and inserts at the selection end,
        // so a selected range is kept and the text lands after it. Nothing happens when no field
        // has focus or the focused field is masked and so disabled.
        EditText editText = (EditText) panelRoot.findFocus();
        if (editText == null || !editText.isEnabled()) { return; }

        int start = editText.getSelectionEnd();
        editText.getText().insert(start, text);
    }

    //--------------------------------------------------------------------------
    //--- マスク表示切替
    //--------------------------------------------------------------------------
    public void onClickMask(View view) {
        // Flips masking and stores it at once with apply, so the choice also holds the next time
        // the editor opens. Only rows whose label matches the mask list change; with masking on
        // they become disabled password fields, which also keeps InsertText out of them.
        SetAutoCloseTimer();

        //--- パラメータを保存 ---
        SharedPreferences data;
        data = getSharedPreferences(Const.PREFERENCE_MAIN, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        parameter.masking = !parameter.masking;
        editor.putBoolean(Const.Key.Masking, parameter.masking);
        editor.apply();

        buttonMask.setSelected(parameter.masking);

        for (int i = 0; i < PanelList.size(); i++) {
            Button septext = PanelList.get(i).findViewById(R.id.buttonSeparate);
            if (septext != null && CheckMaskLine(septext.getText().toString())) {
                EditText datatext = PanelList.get(i).findViewById(R.id.textViewSeparate);
                // Removing the shared watcher before re-adding it keeps a single registration on
                // the field instead of stacking duplicates on each toggle.
                datatext.removeTextChangedListener(onChangeText);
                if (parameter.masking) {
                    datatext.setEnabled(false);
                    datatext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    datatext.setEnabled(true);
                    datatext.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                datatext.addTextChangedListener(onChangeText);
            }
        }
    }

    //--------------------------------------------------------------------------
    //--- マスク設定ファイルに一致した行判定
    //--- line(I) 行文字列
    //--------------------------------------------------------------------------
    private Boolean CheckMaskLine(String line) {
        // Case-insensitive whole-string comparison, e.g. a label 'PASSWORD' matches a list entry
        // 'password' but 'password2' does not; an empty mask list matches nothing.
        line = line.toLowerCase();
        for (int i = 0; i < parameter.masklist.length; i++) {
            if (line.equals(parameter.masklist[i].toLowerCase())) { return true; }
        }
        return false;
    }

    //--------------------------------------------------------------------------
    //--- テキストマッシュアップ送信
    //--------------------------------------------------------------------------
    public void onClickMashSend(View view) {
        // Picks what to send: the focused field's selection, or the whole focused field when
        // nothing is selected, or the whole document text when no field has focus. The text is
        // also put on the clipboard under the file name as label, and returned under
        // PARAM_MASHTEXT before the screen closes.
        String Text;
        EditText edittext = (EditText) panelRoot.findFocus();
        if (edittext != null) {
            //--- 編集テキストにフォーカスがある ---
            Text = edittext.getText().toString();
            if (edittext.hasSelection()) {
                //--- 選択範囲あり ---
                // A selection made right to left starts after its end.
                Text = Text.substring(
                          Math.min(edittext.getSelectionStart(), edittext.getSelectionEnd()),
                          Math.max(edittext.getSelectionStart(), edittext.getSelectionEnd()));
            }
        }
        else{
            //--- 編集テキストにフォーカスなし ---
            Text = GetPanelText();
        }

        //--- クリップボードにコピー ---
        String fileName = Common.getDecodeFileName(OpenFilePath);
        // Common.SetClipboardTimer receives the copied text and the clipboard timeout from the
        // settings.
        ClipboardManager cm = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
        ClipData clipdata = ClipData.newPlainText(fileName, Text);
        cm.setPrimaryClip(clipdata);
        Common.SetClipboardTimer(this, parameter.timeout_clip, Text);

        //--- 呼び出し元に結果を通知 ---
        Intent intent = new Intent();
        intent.putExtra(Const.PARAM_MASHTEXT, Text);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    //--------------------------------------------------------------------------
    //--- 読み込みボタン(Shift_JIS)
    //--------------------------------------------------------------------------
    public void onClickReloadSjis(View view) {
        // Reloads the file as Shift_JIS whatever the setting, discarding unsaved edits in the
        // panels. Saving always writes with parameter.charCode, so when the reload encoding
        // differs the save button is shown, letting the user rewrite the file in the configured
        // encoding; when they match a save would change nothing and the button is hidden.
        LoadFile("Shift_JIS");
        if (parameter.charCode.equals("Shift_JIS")) {
            buttonSave.setVisibility(View.INVISIBLE);
        }
        else{
            buttonSave.setVisibility(View.VISIBLE);
        }
    }

    //--------------------------------------------------------------------------
    //--- 読み込みボタン(UTF-8)
    //--------------------------------------------------------------------------
    public void onClickReloadUtf(View view) {
        // Same as onClickReloadSjis, with UTF-8 as the reload encoding.
        LoadFile("UTF-8");
        if (parameter.charCode.equals("UTF-8")) {
            buttonSave.setVisibility(View.INVISIBLE);
        }
        else{
            buttonSave.setVisibility(View.VISIBLE);
        }
    }

    //--------------------------------------------------------------------------
    //--- 保存ボタン
    //--------------------------------------------------------------------------
    public void onClickSave(View view) {
        // For the three encrypted extensions, a save without a password first opens the prompt
        // with PASSWORD_SAVE; onPasswdDialogResult stores the password and calls onClickSave
        // again, which then reaches SaveSync. Plain files save directly.
        String ext = Common.getUriExtName(OpenFilePath).toLowerCase();
        if ((ext.equals(".chi") || ext.equals(".cta") || ext.equals(".ctb"))
         && TomboPassword.length() == 0) {
            InputPassword(Const.Request.PASSWORD_SAVE, true);
            return;
        }

        SaveSync();
        SetAutoCloseTimer();
    }

    //--------------------------------------------------------------------------
    //--- パスワード変更ボタン
    //--------------------------------------------------------------------------
    public void onClickChangePw(View view) {

        //--- 暗号化タイプ判断 ---
        newExt = Common.getUriExtName(OpenFilePath);
        // newExt becomes the file's own extension, so after the prompt ChangeFileType receives the
        // same path twice and only rewrites the file under the new password, neither renaming nor
        // deleting it. A plain text file has no password to change.
        if (newExt.equals(".txt")){ return; }

        InputPassword(Const.Request.PASSWORD_CRYPT, true);
    }

    //--------------------------------------------------------------------------
    //--- 暗号化形式変換
    //--------------------------------------------------------------------------
    public void onClickToCrypt(View view) {

        //--- 暗号化タイプ判断 ---
        if (view.getId() == R.id.buttonCnvTxt) {
            // Maps the pressed format button to a target extension; .ctb is refused when CtbFile
            // reports no crypt support, and choosing the current format does nothing.
            newExt = ".txt";
        }
        else
        if (view.getId() == R.id.buttonCnvChi) {
            newExt = ".chi";
        }
        else
        if (view.getId() == R.id.buttonCnvCtb) {
            //--- ctb暗号化サポート外 ---
            if (!CtbFile.IsCryptSupport()) {
                Common.MessageShow(this, getString(R.string.MSG_UNSUPPRT_CTB));
                return;
            }
            newExt = ".ctb";
        }

        //--- 同じ形式の場合は無視 ---
        String OldExt = Common.getUriExtName(OpenFilePath);
        if (OldExt.equals(newExt)){ return; }

        //--- 新規ファイルパスを生成 ---
        if (newExt.equals(".chi") || newExt.equals(".cta") || newExt.equals(".ctb")) {
             //暗号化の場合はパスワード受け取りまで変換保留
            if (TomboPassword.length() == 0) {
                // The conversion waits here: newExt keeps the target and onPasswdDialogResult
                // finishes it once a password is entered. Converting to plain text never needs a
                // password.
                InputPassword(Const.Request.PASSWORD_CRYPT, true);
                return;
            }
        }

        //--- ファイルタイプを変更する ---
        String newPath = OpenFilePath.substring(0, OpenFilePath.length() - newExt.length()) + newExt;
        // The four format extensions are all four characters long, so cutting newExt's length from
        // the end removes the old extension, e.g. 'notes.txt' becomes 'notes.chi'.
        ChangeFileType(OpenFilePath, newPath);
    }

    //--------------------------------------------------------------------------
    //--- ファイルタイプを変更する=名前変更も同じ処理で対応
    //--- oldPath(I) 旧ファイルパス
    //--- newPath(I) 新ファイルパス
    //--------------------------------------------------------------------------
    private void ChangeFileType(String oldPath, String newPath) {

        //--- 同名の別ファイルは上書きせず空き名にする ---
        if (!newPath.equals(oldPath) && Common.isExist(this, newPath)) {
            // Writes the current text to newPath first and deletes oldPath only after that
            // succeeds. A name already used by another file is swapped for a free numbered one,
            // e.g. an existing 'a.chi' turns the target into 'a(2).chi'. Passing the same path
            // twice rewrites the file in place.
            newPath = GetSafeFileName(newPath);
        }

        //--- 新ファイルにファイルを保存する ---
        if (SaveFile(newPath) == Const.Status.Ng) {
            //--- 保存失敗 ---
            OpenFilePath = oldPath;
            // The old file is untouched until the new one is written. A failed change leaves the
            // original and removes only the partial new file, never the original itself.
            Common.MessageShow(this, getString(R.string.MSG_SAVE_FILE_ERR));
            //作りかけファイル削除
            if (!newPath.equals(oldPath)) {
                Common.deleteFile(this, newPath);
            }
            return;
        }

        //--- 保存成功---
        OpenFilePath = newPath;
        //--- 旧ファイルを削除 ---
        if (!newPath.equals(oldPath)) {
            Common.deleteFile(this, oldPath);
        }

        //--- ファイル名同期 ---
        if (!SyncFileName()) {
            Common.MessageShow(this, getString(R.string.MSG_SYNC_FILENAME_ERR));
        }

        //--- ボタン制御 ---
        InitButtons(newExt);

        //--- 暗号化・復号切替に合わせてタイマー再設定 ---
        if (newExt.equals(".txt")){
            // OpenFilePath already holds the new path here, which matters because both timer
            // methods decide by its extension: for plain text the auto-close timer and wake lock
            // are dropped and the password gets a clear timer; for an encrypted target it is the
            // other way round.
            SetLocalPwTimer();
            ClearAutoCloseTimer();
        }
        if (newExt.equals(".chi")){
            ClearLocalPwTimer();
            SetAutoCloseTimer();
        }
        if (newExt.equals(".ctb")){
            ClearLocalPwTimer();
            SetAutoCloseTimer();
        }
    }

    //--------------------------------------------------------------------------
    //--- ファイル読込と表示処理
    //--- CharCode(I) 読込文字コード
    //--------------------------------------------------------------------------
    private void LoadFile(String CharCode){
        // Reads the whole file with the given encoding and rebuilds the panels from it; the
        // encoding buttons show the chosen encoding even if reading fails. Each reader reports its
        // result in a static Status field, which is read right after the call.
        String str;
        String ext;

        if (CharCode.equals("UTF-8")){
            buttonUtf.setSelected(true);
            buttonSjis.setSelected(false);
        }
        else
        if (CharCode.equals("Shift_JIS")){
            buttonSjis.setSelected(true);
            buttonUtf.setSelected(false);
        }

        //--- ファイル拡張子を確認する ---
        ext = Common.getUriExtName(OpenFilePath).toLowerCase();

        //--- 暗号化ファイル(chi/cta/ctb)の場合 ---
        if (ext.equals(".chi") || ext.equals(".cta") || ext.equals(".ctb")) {
            int status;
            //--- 暗号化ファイル読み出し ---
            if (ext.equals(".cta")) {
                str = CtaFile.Read(this, OpenFilePath, CharCode, parameter.crCode , TomboPassword);
                status = CtaFile.Status;
            }
            else
            if (ext.equals(".ctb")) {
                str = CtbFile.Read(this, OpenFilePath, CharCode, parameter.crCode , TomboPassword);
                status = CtbFile.Status;
            }
            else {
                str = ChiFile.Read(this, OpenFilePath, CharCode, parameter.crCode , TomboPassword);
                status = ChiFile.Status;
            }
            // On a load error the message is shown and the panels are left as they were. The
            // auto-close timer is started after every outcome, so even an encrypted file that
            // never opened closes after the timeout.
            switch (status) {
                case TomboFile.OK:     //正常
                    //ビュー表示
                    RefreshView(str);
                    break;
                // READERR_PASSWORD means a password is needed. Cancelling that dialog closes the
                // editor.
                case TomboFile.READERR_PASSWORD:    //パスワード要求
                    InputPassword(Const.Request.PASSWORD_LOAD, false);
                    break;
                default:
                    Common.MessageShow(this, getString(R.string.MSG_LOAD_FILE_ERR));
                    break;
            }
            //自動閉鎖タイマー設定
            SetAutoCloseTimer();
            // Returning here keeps the plain-file branch, with its password-clear timer, from
            // running for encrypted files.
            return;
        }

        //--- プレーンファイル読み込み ---
        str = TextFile.Read(this, OpenFilePath, CharCode);
        // A plain file needs no password; a failed read leaves the existing panels, or none on the
        // first load, and shows an error.
        if (TextFile.Status == TomboFile.OK) {        //正常
            //ビュー表示
            RefreshView(str);
        }
        else {
            Common.MessageShow(this, getString(R.string.MSG_LOAD_FILE_ERR));
        }

        //ローカルパスワードキャッシュあれば、キャッシュタイマ設定
        if (TomboPassword.length() != 0) {
            // A cached password is kept only for timeout_pw while a plain file is open;
            // localPwClearTask empties it afterwards.
            SetLocalPwTimer();
        }
    }

    //--------------------------------------------------------------------------
    //--- 保存ファイルに内容を同期する
    //--------------------------------------------------------------------------
    private void SaveSync() {
        //--- 保存 ---
        if (SaveFile(OpenFilePath) == Const.Status.Ng) {
             // A failed save stops here with the save button still visible, which
             // onSaveDialogResult and the PASSWORD_CLOSE branch test to keep the editor open. Only
             // after a successful save may the file be renamed after its first line.
             Common.MessageShow(this, getString(R.string.MSG_SAVE_FILE_ERR));
            return;
        }
        //--- ファイル名同期 ---
        if (!SyncFileName()) {
            Common.MessageShow(this, getString(R.string.MSG_SYNC_FILENAME_ERR));
        }
    }

    //--------------------------------------------------------------------------
    //--- ファイル保存処理
    //--- path(I) 保存ファイルパス
    //--- 戻り値： 0=保存成功 1=エラー
    //--------------------------------------------------------------------------
    private int SaveFile(String path) {
        // Writes the current panel text to path in the format given by path's extension, using
        // parameter.charCode and crCode, and returns Const.Status.Ok or Ng. On Ng only a file this
        // call created is deleted; an existing file is not removed. Besides normal saves it writes
        // the renamed copies for SyncFileName and ChangeFileType and the backup copy for
        // BackupUnsaved.
        int status = Const.Status.Ok;

        //--- 保存済みフラグを未保存に戻す(呼び元へ戻すため) ---
        IsSaved = false;

        //--- 画面データ取得 ---
        String Text = GetPanelText();

        //--- 先頭行の取得 ---
        int crIndex = Text.indexOf("\n");
        if (crIndex >= 0) {
            // SyncFileName names the file after this line, e.g. text 'Bank\nid:abc' gives 'Bank';
            // text without a newline is used whole, and empty text gives an empty name that
            // SyncFileName ignores.
            SaveFirstLine = Text.substring(0, crIndex);
        } else {
            SaveFirstLine = Text;
        }

        //--- ファイルがない場合は新規作成---
        Boolean fileNew = false;
        // Common.createFile receives the root path and the target when the target is missing;
        // fileNew records this so that only a file made here is removed on failure.
        if (!Common.isExist(this, path)) {
            Common.createFile(this, parameter.rootPath, path);
            fileNew = true;
        }

        //--- ファイル保存処理 ---
        String ext = Common.getUriExtName(path);
        ext = ext.toLowerCase();
        if (ext.equals(".chi")) {
            ChiFile.Write(this, path, Text, TomboPassword, parameter.charCode, parameter.crCode);
            if (ChiFile.Status != TomboFile.OK) {
                status = Const.Status.Ng;
            }
        }
        else
        if (ext.equals(".cta")) {
            CtaFile.Write(this, path, Text, TomboPassword, parameter.charCode, parameter.crCode);
            if (CtaFile.Status != TomboFile.OK) {
                status = Const.Status.Ng;
            }
        }
        else
        if (ext.equals(".ctb")) {
            // Only the .ctb writer takes an extra setting, the level read by Common.LoadCtbLevel.
            CtbFile.Write(this, path, Text, TomboPassword, parameter.charCode, parameter.crCode, Common.LoadCtbLevel(this));
            if (CtbFile.Status != TomboFile.OK) {
                status = Const.Status.Ng;
            }
        }
        else{
            TextFile.Write(this, path, Text, parameter.charCode, parameter.crCode);
            if (TextFile.Status != TomboFile.OK) {
                status = Const.Status.Ng;
            }
        }

        if (status != Const.Status.Ok){
            //--- 保存失敗の場合 ---
            //作りかけファイル削除
            if (fileNew) {
                Common.deleteFile(this, path);
            }
        }
        else{
            //--- 保存成功の場合 ---
            IsSaved = true; //保存済みフラグON(呼び元へ返す用)
            //保存ボタンを隠す
            // The save button's visibility is the unsaved marker read by onClickBack and
            // BackupUnsaved; hiding it marks the text saved.
            buttonSave.setVisibility(View.INVISIBLE);
            //--- ディレクトリ部分を考慮して画面タイトル表示 ---
            textViewTitle.setText(Common.getDecodeRelative(parameter.rootPath, path));
        }
        return status;
    }

    //--------------------------------------------------------------------------
    //--- ファイル名同期
    //--------------------------------------------------------------------------
    private Boolean SyncFileName() {
        //--- 名前同期 ---
        if (parameter.sync) {
            //--- ファイル名をセパレートモードの最初の行と同期 ---
            String newName = SaveFirstLine.replaceAll("[\\\\,/:*?<>|\"]", "_");
            //--- 文字数制限 --
            if (newName.length() > 32){
                // Runs only with name sync on. The first line is turned into a name by replacing
                // backslash, comma, slash, colon, asterisk, question mark, angle brackets, bar and
                // double quote with underscores, then cut to 32 characters; e.g. 'Web: a/b'
                // becomes 'Web_ a_b'. Returns false only when the renamed copy could not be
                // written.
                newName = newName.substring(0, 32);
            }
            //--- 拡張子と末尾の連番を除いたファイル名 ---
            String FileName = Common.getDecodeFileName(OpenFilePath);
            String ext = Common.getUriExtName(OpenFilePath);
            // The current name is reduced to its base: the extension is removed as literal text
            // and a trailing '(n)' counter by the regex, so 'Bank(2).chi' compares as 'Bank' and a
            // first line 'Bank' causes no rename.
            FileName = FileName.replace(ext, "");
            String pattern = "\\([0-9]+\\)$";
            FileName = FileName.replaceFirst(pattern, "");
            //--- 名称差異なし、または先頭行が空なら処理抜け ---
            if (FileName.equals(newName) || newName.length() == 0){ return true; }

            //--- 名前の競合確認と安全なファイル名を生成 ---
            String dirName = Common.getUriDirName(OpenFilePath);
            // The new name is URI-encoded under the same directory with the extension lower-cased;
            // GetSafeFileName then adds a counter if that base name is taken in any format.
            String newFile = GetSafeFileName(dirName + Uri.encode(newName + ext.toLowerCase()));

            //--- ファイルタイプを変更 ---
            String oldPath = OpenFilePath;
            // OpenFilePath switches before the write so that later steps see the new path; a
            // failed write restores it, and the old file is deleted only after the new copy
            // succeeds.
            OpenFilePath = newFile;

            if (SaveFile(newFile) != Const.Status.Ok) {

                //保存失敗したら変名失敗
                OpenFilePath = oldPath;
                Common.MessageShow(this, getString(R.string.MSG_SYNC_FILENAME_ERR));
                return false;
            }

            //--- 成功 ---
            setTitle(Common.getDecodeFileName(newFile));
            //--- 旧ファイルを削除 ---
            Common.deleteFile(this, oldPath);
        }
        return true;
    }

    //--------------------------------------------------------------------------
    //--- 重複ファイル名ケア
    //--- 引数: 対象ファイルのフルパス名
    //--- 戻り値: 安全なフルパスファイル名
    //--------------------------------------------------------------------------
    private String GetSafeFileName(String fullPath) {

        // Finds a base name that no file uses in any of the four formats, in lower or upper case.
        // It tries the plain base, then base(2), base(3) up to base(1024), and returns the first
        // free one with the requested extension lower-cased. E.g. if 'Bank.txt' exists, a request
        // for 'Bank.chi' yields 'Bank(2).chi'. If all are taken, the given path comes back
        // unchanged.
        String dirName = Common.getUriDirName(fullPath);                //ディレクトリ部分取得
        String fileName = Common.getUriFileNameWithoutExt(fullPath);    //拡張子なしファイル名取得
        String ext = Common.getUriExtName(fullPath).toLowerCase();      //.+拡張子取得
        //--- 利用可能な拡張子の組み合わせ ---
        String[] exts = {
                ".txt", ".txt".toUpperCase(),
                ".chi", ".chi".toUpperCase(),
                ".cta", ".cta".toUpperCase(),
                ".ctb", ".ctb".toUpperCase()
        };

        //--- ファイル名重複が解消するまで繰り返す ---
        for (int i = 1; i <= 1024; i++) {
            String uri;
            //重複ケアなし
            if (i == 1) {
                uri = dirName + fileName;
            }
            //重複ケアあり
            else {
                uri = dirName + fileName + "(" + String.valueOf(i) + ")";
            }
            //--- 各拡張子についてファイルの存在をチェックする ---
            Boolean exist = false;
            // The inner loop stops at the first existing variant; exist then stays true and the
            // next counter is tried.
            for (int j = 0; j < exts.length; j++) {
                //--- ファイルの存在チェック ---
                exist = Common.isExist(this, uri + exts[j]);
                if (exist) {
                    //--- ファイルがあるので抜ける ---
                    break;
                }
            }
            //--- 重複するファイルがないのでOK ---
            if (!exist) {
                return uri + ext;
            }
        }
        return fullPath;
    }

    //--------------------------------------------------------------------------
    //--- 画面表示
    //--- RawText(I) 表示する全文テキスト
    //--------------------------------------------------------------------------
    private void RefreshView(String RawText) {
        // Both views clear panelRoot and PanelList, rebuild them from scratch and set EditMode to
        // the view they build.
        if (EditMode == Const.EDIT_SEPARATE) {
            //--- セパレートモード ---
            ViewSeparateMode(RawText);
        }
        else{
            //--- 全文編集モード ---
            ViewAllEditMode(RawText);
        }
    }

    //--------------------------------------------------------------------------
    //--- 画面表示 セパレートモード
    //--- RawText(I) 表示する全文テキスト
    //--------------------------------------------------------------------------
    private void ViewSeparateMode(String RawText) {

        //--- 全画面クリア ---
        panelRoot.removeAllViews();

        //--- パネルリストクリア ---
        PanelList.clear();

        // With null text the screen stays empty and PanelList has no panels.
        if (RawText == null){ return; }

        //--- 改行コードで分割 ---
        String lineSeparate = "\n";
        // Splitting on '\n' keeps empty lines, e.g. 'a\n\nb' gives 'a', '', 'b', so every line
        // gets or joins a panel and GetPanelText can rebuild the same text.
        String[] lines = GetSeparateText(RawText, lineSeparate);

        // Consecutive lines without a separator go into one plain panel; a separator line or a
        // blank line ends that run, so the next plain line starts a new panel.
        Boolean IsMemo = false;   //メモ行継続中フラグ
        // With ':' as separator, 'Bank\nid:abc\n\npw:xyz' gives a plain panel 'Bank', a labelled
        // row id/abc, a hidden blank panel and a labelled row pw/xyz.
        for (int line = 0; line < lines.length; line++){

            //--- セパレート行判定 ---
            int sepIndex = CheckSeparateLine(lines[line]);

            // Only an index above zero makes a labelled row; CheckSeparateLine returns 0 for a
            // separator at the very start or a suppressed one, and -1 for none, and such lines are
            // handled as plain text.
            if (sepIndex > 0) {
                //--- セパレート行 ---
                AddPanelSeparate(lines[line], sepIndex);
                IsMemo = false;     //メモ行フラグクリア
            } else if (lines[line].length() == 0) {
                // A blank line becomes a hidden panel that still yields an empty line when the
                // text is joined again.
                AddPanelBlank();
                IsMemo = false;
            } else {
                //--- セパレータのない行 ---
                if (IsMemo == false) {
                    //--- 先頭行 ---
                    AddPanelMemoFirst(lines[line]);
                    IsMemo = true;      //メモ行フラグセット
                } else {
                    //--- 次行以降 ---
                    AddPanelMemoNext(lines[line]);
                }
            }
        }

        //テキストが完全にない場合すべて消えてしまうので、テキストエリアを最低１つ復活させる
        if (RawText.length() == 0) {
            // Empty text splits into one empty line, which becomes a single hidden blank panel;
            // showing it gives the user a field to type into.
            PanelList.get(0).setVisibility(View.VISIBLE);
        }

        //--- パネルリスト一括表示、文字変更リスナー登録 ---
        for (int i = 0; i < PanelList.size(); i++){
            // Watchers are attached only after every panel holds its text, so building the view
            // does not run afterTextChanged, which would show the save button and restart the
            // auto-close timer.
            EditText editSep = PanelList.get(i).findViewById(R.id.textViewSeparate);
            if (editSep != null) {
                editSep.addTextChangedListener(onChangeText);
            }
            EditText editPln = PanelList.get(i).findViewById(R.id.textViewPlane);
            if (editPln != null) {
                editPln.addTextChangedListener(onChangeText);
            }
            panelRoot.addView(PanelList.get(i));
        }

        //--- 編集モードαに設定 ---
        EditMode = Const.EDIT_SEPARATE;
    }


    //--------------------------------------------------------------------------
    //--- 画面表示 全文編集モード
    //--- RawText(I) 表示する全文テキスト
    //--------------------------------------------------------------------------
    private void ViewAllEditMode(String RawText) {

        //--- 全画面クリア ---
        panelRoot.removeAllViews();

        //--- パネルリストクリア ---
        PanelList.clear();

        // The whole text goes into one plain field, so separators are not interpreted in this
        // view; null text leaves no panel.
        if (RawText == null){ return; }

        //--- 全文テキストパネル追加 ---
        AddPanelPlaneText(RawText);
        // The watcher is added after setText for the same reason as in the separate view.
        EditText edittext = PanelList.get(0).findViewById(R.id.textViewPlane);
        edittext.addTextChangedListener(onChangeText);

        //--- パネルリスト一括表示 ---
        panelRoot.addView(PanelList.get(0));

        //--- 編集モードβに設定 ---
        EditMode = Const.EDIT_ALL;
    }

    //--------------------------------------------------------------------------
    //--- セパレートモードセパレート行パネル追加
    //--- line     (I) 対象行の文字列(nullは無効)
    //--- SepIndex (I) セパレータのインデックス値
    //--------------------------------------------------------------------------
    private void AddPanelSeparate(String line, int SepIndex) {

        // Inflated without a parent; the panel only joins panelRoot later, in ViewSeparateMode.
        ConstraintLayout panel = (ConstraintLayout) LayoutInflater.from(this)
                                 .inflate(R.layout.part_separate, null);

        //--- パネル初期化 ---
        Button     buttonSep = panel.findViewById(R.id.buttonSeparate);
        EditText textViewSep = panel.findViewById(R.id.textViewSeparate);

        // The label button gets the configured width and a height picked by font size, converted
        // from dp to pixels with the screen density; e.g. a height constant of 40 at density 2.0
        // gives 80 px.
        ViewGroup.LayoutParams lpSep = buttonSep.getLayoutParams();
        lpSep.width  = parameter.buttonSize;
        DisplayMetrics metrics = res.getDisplayMetrics();
        if (parameter.fontSize == Const.FontSize.L){
            lpSep.height = (int)(Const.ButtonHeight.L * metrics.density);
        }
        else
        if (parameter.fontSize == Const.FontSize.S){
            lpSep.height = (int)(Const.ButtonHeight.S * metrics.density);
        }
        else{
            lpSep.height = (int)(Const.ButtonHeight.M * metrics.density);
        }
        buttonSep.setLayoutParams(lpSep);

        if (parameter.fontPitch == Const.FontType.monospace){
            buttonSep.setTypeface(Typeface.MONOSPACE);
            textViewSep.setTypeface(Typeface.MONOSPACE);
        }

        // The label is drawn two sp smaller than the value field.
        buttonSep.setTextSize(TypedValue.COMPLEX_UNIT_SP, parameter.fontSize - 2);
        textViewSep.setTextSize(TypedValue.COMPLEX_UNIT_SP, parameter.fontSize);

        //--- セパレート前後の文字をコンポーネントに配置 ---
        int start_str = 0;
        // The value starts after the whole separator, so a multi-character separator is skipped
        // completely; e.g. 'id::abc' with separator '::' at index 2 gives label 'id' and value
        // 'abc'.
        int start_dat = SepIndex + parameter.separater.length();
        buttonSep.setText(line.substring(start_str, SepIndex));
        textViewSep.setText(line.substring(start_dat));

        //マスク設定ファイルに一致した行
        if (parameter.masking) {
            if (CheckMaskLine(buttonSep.getText().toString())) {
                // A masked value is shown as a password field and disabled, so it can be neither
                // read nor edited until masking is turned off.
                textViewSep.setEnabled(false);
                textViewSep.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }

        //--- リストに追加 ---
        PanelList.add(panel);
    }

    //--------------------------------------------------------------------------
    //--- セパレータ行ボタンクリック
    //--------------------------------------------------------------------------
    public void onClickSeparateButton(View view) {
        // Acts on the value next to the pressed label. It returns it to the caller on a mash call,
        // or opens it in a browser when it is an http or https address and that setting is on, or
        // else copies it to the clipboard with the label text as the clip label.
        SetAutoCloseTimer();

        Button button = (Button) view;
        String buttonText = button.getText().toString();
        ConstraintLayout panel = (ConstraintLayout)button.getParent();

        //--- ボタンの場所からEditTextを特定 ---
        int index = panelRoot.indexOfChild(panel);

        //--- EditTextの内容を取得 ---
        EditText edittext = PanelList.get(index).findViewById(R.id.textViewSeparate);
        // panelRoot's child index equals the PanelList index because both hold the same panels in
        // the same order, hidden blank panels included.
        String editText = edittext.getText().toString();

        //--- MashCall時はボタンクリック無視、データを返す ---
        if (IsMashCall){
            Intent intent = new Intent();
            intent.putExtra(Const.PARAM_MASHTEXT, editText);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        //--- ブラウザ起動判定 ---
        if (parameter.browser && (editText.indexOf("https://") == 0
                               || editText.indexOf("http://") == 0)) {
            // Only a value beginning exactly with the scheme qualifies; a leading space or other
            // text before it sends the value to the clipboard instead.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(editText));
            startActivity(intent);
            return;
        }

        //--- クリップボードに入力欄の文字列をコピー ---
        ClipboardManager cm = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
        ClipData clipdata = ClipData.newPlainText(buttonText, editText);
        cm.setPrimaryClip(clipdata);
        Common.SetClipboardTimer(this, parameter.timeout_clip, editText);
    }

    //--------------------------------------------------------------------------
    //--- セパレータなし空行
    //--------------------------------------------------------------------------
    private void AddPanelBlank() {
        // Uses the plain-panel layout with its field left empty, so GetPanelText reads an empty
        // string for it.
        ConstraintLayout panel = (ConstraintLayout) LayoutInflater.from(this)
                                 .inflate(R.layout.part_plane, null);

        // Hidden so that blank lines take no space, yet the panel stays in PanelList to keep the
        // line in the text.
        panel.setVisibility(View.GONE);

        PanelList.add(panel);
    }

    //--------------------------------------------------------------------------
    //--- セパレータなし行先頭
    //--- line(I) 対象行の文字列(nullは無効)
    //--------------------------------------------------------------------------
    private void AddPanelMemoFirst(String line) {
        // Starts a plain panel for a run of lines without a separator; AddPanelMemoNext appends
        // the following lines of the run to it.
        ConstraintLayout panel = (ConstraintLayout) LayoutInflater.from(this)
                                 .inflate(R.layout.part_plane, null);
        //--- 全文テキストコンポーネントに全文テキストを配置 ---
        EditText textViewPln = panel.findViewById(R.id.textViewPlane);
        textViewPln.setTextSize(TypedValue.COMPLEX_UNIT_SP, parameter.fontSize);
        textViewPln.setText(line);
        if (parameter.fontPitch == Const.FontType.monospace){
            textViewPln.setTypeface(Typeface.MONOSPACE);
        }

        //--- リストに追加 ---
        PanelList.add(panel);
    }

    //--------------------------------------------------------------------------
    //--- セパレータなし行次行
    //--- line (I) 対象行の文字列(nullは無効)
    //--------------------------------------------------------------------------
    private void AddPanelMemoNext(String line) {
        //--- 前パネルコンポーネントに追記 ---
        EditText textViewMemo = PanelList.get(PanelList.size() - 1)
                                         .findViewById(R.id.textViewPlane);
        // The last panel is always the one AddPanelMemoFirst created, because ViewSeparateMode
        // calls this only while a run is open; lines are rejoined with '\n', the same joiner
        // GetPanelText uses.
        textViewMemo.append("\n");
        textViewMemo.append(line);
    }

    //--------------------------------------------------------------------------
    //--- 全文テキスト枠追加
    //--- memo (I) 表示テキスト(nullは無効)
    //--------------------------------------------------------------------------
    private void AddPanelPlaneText(String memo) {
        // Used by the full-text view, with the same font size and typeface rules as a plain panel
        // in the separate view.
        ConstraintLayout panel = (ConstraintLayout) LayoutInflater.from(this)
                                 .inflate(R.layout.part_plane, null);
        //--- 全文テキストコンポーネントに全文テキストを配置 ---
        EditText textViewPln = panel.findViewById(R.id.textViewPlane);
        textViewPln.setTextSize(TypedValue.COMPLEX_UNIT_SP, parameter.fontSize);
        textViewPln.setText(memo);
        if (parameter.fontPitch == Const.FontType.monospace){
            textViewPln.setTypeface(Typeface.MONOSPACE);
        }

        //--- リストに追加 ---
        PanelList.add(panel);
    }

    //--------------------------------------------------------------------------
    //--- スクリーンタッチに伴い自動閉鎖タイマ延長
    //--------------------------------------------------------------------------
    public void onTouchScreen(View view) {
        // Any touch pushes the auto-close deadline forward by timeout_pw for encrypted files.
        SetAutoCloseTimer();
    }

    //--------------------------------------------------------------------------
    //--- 画面のテキストを取得
    //--------------------------------------------------------------------------
    private String GetPanelText() {
        // Rebuilds the document text from the panels. In the full-text view it is the single
        // field's text. In the separate view each panel becomes one piece joined with '\n': a
        // labelled row as label + separator + value, and any other panel as its field's text,
        // which may hold several lines.
        String result = "";

        //--- モードはβ(全文編集モード) ---
        if (EditMode == Const.EDIT_ALL){
            EditText edittext = PanelList.get(0).findViewById(R.id.textViewPlane);
            result = edittext.getText().toString();
            return result;
        }

        //--- モードはα(セパレートモード) ---
        for (int i = 0; i < PanelList.size(); i++){
            //ヘッダ確認
            Button septext = PanelList.get(i).findViewById(R.id.buttonSeparate);
            // Labelled rows are told apart by having the label button; plain and hidden blank
            // panels lack it.
            if (septext != null) {
                //左部項目
                result += septext.getText();
                //セパレータ
                result += parameter.separater;
                //右部内容
                EditText datatext = PanelList.get(i).findViewById(R.id.textViewSeparate);
                result += datatext.getText();
            }
            //ヘッダなし
            else {
                EditText plntext = PanelList.get(i).findViewById(R.id.textViewPlane);
                result += plntext.getText();
            }

            //最終項目でない場合のみ末尾に改行文字付加
            if (i != PanelList.size() - 1){
                // No newline follows the last panel, so text without a final newline round-trips
                // unchanged; text ending in '\n' gets a trailing blank panel, e.g. 'a\n' gives 'a'
                // plus an empty panel and joins back to 'a\n'.
                result += "\n";
            }
        }
        return result;
    }

    //--------------------------------------------------------------------------
    //--- セパレート単位でテキストを分割して配列に取り出し
    //--- source    (I) 入力テキスト
    //--- separater (I) セパレータ(正規表現は使えない)
    //--- 戻り値：セパレート文字列の配列
    //--------------------------------------------------------------------------
    private String[] GetSeparateText(String source, String separater) {
        // Splits source at each occurrence of separater, keeping the empty pieces that
        // String.split would drop: 'a\n' gives 'a' and '', and '' gives one empty piece. After a
        // match it resumes one character further on, which suits the one-character '\n' it is
        // called with.
        ArrayList<String> result = new ArrayList<String>();
        int start   = 0;
        int index   = 0;
        int length  = source.length();

        while (true) {
            index = source.indexOf(separater, start);

            // With no further separator, the rest of the string is the last piece and the loop
            // ends.
            if (index == -1) {
                index = length;
            }
            //--- Stringを分解して配列に取り出し ---
            result.add(source.substring(start, index));

            if (index == length) {
                break;
            }
            start = index + 1;
        }

        //--- 中継リストを配列にして返す ---
        return result.toArray(new String[0]);
    }

    //--------------------------------------------------------------------------
    //--- セパレート行判定
    //--- line(I) 対象行の文字列
    //--- 戻り値：セパレータのインデックス(0=抑止,負数=セパレータなし)
    //--------------------------------------------------------------------------
    private int CheckSeparateLine(String line) {
        // Decides whether a line is a labelled row. The first separator counts only if it sits
        // before position seplen; e.g. with ':' and seplen 10, 'id:abc' gives 2, but a line whose
        // first ':' is at 12 gives -1.
        int separateIndex = line.indexOf(parameter.separater);

        //--- セパレート文字位置の上限チェック ---
        if (separateIndex >= parameter.seplen){
            separateIndex = -1;
        }

        //--- セパレート文字有効かつ抑制リスト有効時チェック ---
        if (separateIndex > 0 && parameter.regex != null) {

            //--- 抑制正規表現ループ ---
            for (int Ptr = 0; Ptr < parameter.regex.length; Ptr++){
                //--- 抑制リスト1行取り出し ---
                String One = parameter.regex[Ptr];

                //--- 空白スキップ ---
                if (One.length() == 0) {
                    // Blank pattern lines are skipped, and a pattern that fails to compile is
                    // skipped by the catch below, so a bad entry never blocks the split.
                    continue;
                }

                //--- 正規表現判定 ---
                try {
                    Pattern p;
                    Matcher m;
                    //--- パターン ---
                    p = Pattern.compile(One);   //正規表現
                    //--- マッチャー ---
                    m = p.matcher(line);
                    //--- マッチング実行 ---
                    if (m.find()) {
                        //--- マッチした場合 ---
                        int Start = m.start() + m.group().indexOf(parameter.separater);
                        if (separateIndex == Start) {
                            //--- 一致した場合はセパレータ無効の行にする ---
                            separateIndex = 0;
                            break;
                        }
                    }
                } catch (Exception e) {
                    //--- 間違った正規表現の場合SKIP ---
                    continue;
                }
            }
        }

        return separateIndex;
    }

    //--------------------------------------------------------------------------
    //--- パスワード入力ダイアログ表示開始
    //--- Request    (I) 呼び出し要求 4=読込 5=保存 6=形式変更 7=終了時保存
    //--- SaveTarget (I) PasswordDialogへ渡すフラグ
    //--------------------------------------------------------------------------
    private void InputPassword(int Request, Boolean SaveTarget) {

        // Creates the dialog once and reuses it; every result arrives through its cancel listener
        // in onPasswdDialogResult, which reads the request code back from the dialog to continue
        // the step that asked.
        if (passwdDialog == null) {
            passwdDialog = new PasswordDialog(this);
            passwdDialog.setOnCancelListener(this::onPasswdDialogResult);
        }
        passwdDialog.show(Request, TomboPassword, SaveTarget);
    }

    //--------------------------------------------------------------------------
    // パスワードダイアログ終了イベント通知
    //--------------------------------------------------------------------------
    public void onPasswdDialogResult(DialogInterface dialog) {

        // Continues whichever step asked for the password, identified by Request; on OK the
        // entered password replaces TomboPassword before that step reruns. Cancelling a save, a
        // conversion or a password change just drops the step.
        if (passwdDialog.Request == Const.Request.PASSWORD_LOAD) {
            if (passwdDialog.OK) {
                //--- OK ---
                //パスワード設定して再読み込み
                TomboPassword = passwdDialog.Password;
                // Rereads with the configured encoding; if the reader again reports
                // READERR_PASSWORD, the prompt opens again.
                LoadFile(parameter.charCode);
            }
            else {
                //--- キャンセル ---
                finish();
                overridePendingTransition(0, 0);

            }
        }

        if (passwdDialog.Request == Const.Request.PASSWORD_SAVE) {
            if (passwdDialog.OK) {
                //--- OK ---
                TomboPassword = passwdDialog.Password;
                // Re-entering onClickSave now passes its password check and saves.
                onClickSave(null);
            }
        }

        if (passwdDialog.Request == Const.Request.PASSWORD_CRYPT) {
            if (passwdDialog.OK) {
                //--- OK ---
                TomboPassword = passwdDialog.Password;

                //--- 新規ファイルパスを生成 ---
                String oldPath = OpenFilePath;
                // Rebuilt from the current path and newExt as in onClickToCrypt; for a password
                // change newExt equals the current extension, so the path is unchanged.
                String newPath = oldPath.substring(0, oldPath.length()
                                 - newExt.length()) + newExt;

                //--- ファイルタイプを変更する ---
                ChangeFileType(OpenFilePath, newPath);
            }
        }

        if (passwdDialog.Request == Const.Request.PASSWORD_CLOSE) {
            // Request 7 comes from the exit prompt. The editor closes only after a password is
            // given and the save has succeeded; cancelling leaves it open.
            if (passwdDialog.OK) {
                //--- OK ---
                TomboPassword = passwdDialog.Password;
                //ファイル同期
                SaveSync();
                // A failed save leaves the save button shown; the editor stays open with the edits.
                if (buttonSave.getVisibility() == View.VISIBLE) { return; }

                //--- 呼び出し元に結果を通知 ---
                Intent intent = new Intent();
                intent.putExtra(Const.PARAM_SAVED, IsSaved);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(0, 0);
            }
        }

    }

    //--------------------------------------------------------------------------
    //--- ローカルパスワードクリアイベント登録
    //--------------------------------------------------------------------------
    private Handler LocalPwClearHandler = new Handler();

    /**
     * Forgets only the in-memory password; the panels stay as they are, and the next encrypted
     * save or conversion will ask again.
     */
    public Runnable localPwClearTask  = new Runnable() {
        @Override
        public void run() {
            TomboPassword = "";
        }
    };

    //--------------------------------------------------------------------------
    //--- ローカルパスワードクリアイベント解除
    //--------------------------------------------------------------------------
    private void ClearLocalPwTimer() {
        // Runnables posted through postDelayed carry message code 0, so checking and removing code
        // 0 cancels a pending clear.
        if (LocalPwClearHandler.hasMessages(0)) {
            LocalPwClearHandler.removeMessages(0);
        }
    }
    //--------------------------------------------------------------------------
    //--- ローカルパスワードクリアイベント登録
    //--------------------------------------------------------------------------
    private void SetLocalPwTimer() {
        // Schedules the clear with parameter.timeout_pw as the delay, taken in milliseconds as
        // postDelayed expects.
        LocalPwClearHandler.postDelayed(localPwClearTask, parameter.timeout_pw);
    }

    //--------------------------------------------------------------------------
    //--- 自動閉鎖イベント登録
    //--------------------------------------------------------------------------
    private Handler AutoCloseHandler = new Handler();

    /**
     * Closes the editor once the encrypted-file timeout passes. Unsaved edits are first written to
     * a backup copy, then the receiver is unregistered here. IsAutoClose is set so that onDestroy
     * neither unregisters it again nor caches the password.
     */
    public Runnable autoCloseTask  = new Runnable() {
        @Override
        public void run() {
                //未保存の編集内容をバックアップ
                BackupUnsaved();

                //画面消灯時のイベント処理停止
                if (parameter.screenoff && AutoCloseReceiver != null) {
                    unregisterReceiver(AutoCloseReceiver);
                    AutoCloseReceiver = null;
                }

                //エディタ終了
                IsAutoClose = true;
                // IsSaved is reported as it stands; a successful backup leaves it true, since the
                // backup goes through SaveFile.
                Intent intent = new Intent();
                intent.putExtra(Const.PARAM_SAVED, IsSaved);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(0, 0);
        }
    };

    //--------------------------------------------------------------------------
    //--- 自動閉鎖イベント解除(テキストファイルのみ)
    //--------------------------------------------------------------------------
    private void ClearAutoCloseTimer() {
        // Acts only when the open file is plain text, which is why ChangeFileType updates
        // OpenFilePath before calling it.
        String ext = Common.getUriExtName(OpenFilePath);
        ext = ext.toLowerCase();
        if (ext.equals(".txt")) {
            if (AutoCloseHandler.hasMessages(0)) {
                AutoCloseHandler.removeMessages(0);
            }
            //--- スリープ禁止解除 ---
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    //--------------------------------------------------------------------------
    //--- 自動閉鎖イベント登録(暗号化ファイルのみ)
    //--------------------------------------------------------------------------
    private void SetAutoCloseTimer() {
        // Restarts the countdown for any file that is not plain text: the pending close is dropped
        // and a new one posted timeout_pw milliseconds ahead, so each call moves the deadline to
        // now plus the timeout. Edits, touches and button handlers call it to keep an active
        // session open.
        String ext = Common.getUriExtName(OpenFilePath);
        ext = ext.toLowerCase();
        if (!ext.equals(".txt")) {
            if (AutoCloseHandler.hasMessages(0)) {
                AutoCloseHandler.removeMessages(0);
            }
            AutoCloseHandler.postDelayed(autoCloseTask, parameter.timeout_pw);
            //--- スリープ禁止 ---
            if (!wakeLock.isHeld()) {
                // The wake lock is taken once and held until ClearAutoCloseTimer or onDestroy
                // releases it.
                wakeLock.acquire();
            }
        }
    }

    //--------------------------------------------------------------------------
    //--- 自動閉鎖イベント実行=画面消灯時のイベントリスナー
    //--------------------------------------------------------------------------
    public class AutoCloseReceiver extends BroadcastReceiver  {
        /**
         * Turns a screen-off event into an immediate run of the pending task: for a plain file the
         * password is forgotten now, for an encrypted file the editor closes now. Nothing happens
         * when no task is pending, e.g. for a plain file opened without a cached password.
         */
        @Override
        public void onReceive(Context context,Intent intent){
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                String ext = Common.getUriExtName(OpenFilePath).toLowerCase();
                if (ext.equals(".txt")) {
                    // Removing before posting makes the task run once, now, and not again at its
                    // scheduled time.
                    if (LocalPwClearHandler.hasMessages(0)) {
                        LocalPwClearHandler.removeMessages(0);
                        LocalPwClearHandler.post(localPwClearTask);
                    }
                }
                else{
                    if (AutoCloseHandler.hasMessages(0)) {
                        //一度削除して即時実行する
                        AutoCloseHandler.removeMessages(0);
                        AutoCloseHandler.post(autoCloseTask);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    //--- 終了ボタン
    //--------------------------------------------------------------------------
    public void onClickBack(View view) {

        //--- 未保存ファイルがあれば警告 ---
        if (buttonSave.getVisibility() == View.VISIBLE) {
            //--- 保存ダイアログ表示 ---
            saveDialog = new YesNoDialog(this, getString(R.string.MENU_SAVE));
            // A visible save button means edits not yet saved; the yes/no prompt then decides, and
            // its answer arrives in onSaveDialogResult through the cancel listener.
            saveDialog.setOnCancelListener(this::onSaveDialogResult);
            saveDialog.show();
            return;
        }

        //--- 編集終了 ---
        Intent intent = new Intent();
        // Reports IsSaved, which the latest SaveFile call set and which onStop resets after a
        // backup.
        intent.putExtra(Const.PARAM_SAVED, IsSaved);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    //--------------------------------------------------------------------------
    //--- BackKey
    //--------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // onClickBack closes the editor itself, or keeps it open while the save prompt is shown.
        this.onClickBack(null);
    }

    //--------------------------------------------------------------------------
    // 保存ダイアログ終了イベント通知
    //--------------------------------------------------------------------------
    public void onSaveDialogResult(DialogInterface dialog) {
        // Yes saves first, asking for a password when an encrypted file has none, and a failed
        // save keeps the editor open; No discards the edits and closes.
        if (((YesNoDialog) dialog).YES) {
            //--- はい ---
            String ext = Common.getUriExtName(OpenFilePath);
            ext = ext.toLowerCase();
            if ((ext.equals(".chi") || ext.equals(".cta") || ext.equals(".ctb"))
                    && TomboPassword.length() == 0) {
                // パスワードがない場合は設定
                InputPassword(Const.Request.PASSWORD_CLOSE, true);
                return;
            }
            SaveSync();
            // A failed save leaves the save button shown; the editor stays open with the edits.
            if (buttonSave.getVisibility() == View.VISIBLE) { return; }
        }
        //--- 保存ボタンを隠す ---
        // With the button hidden, BackupUnsaved in onStop sees nothing unsaved, so declining to
        // save leaves no backup.
        buttonSave.setVisibility(View.INVISIBLE);
        //--- 編集終了 ---
        Intent intent = new Intent();
        intent.putExtra(Const.PARAM_SAVED, IsSaved);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    //--------------------------------------------------------------------------
    //--- 未保存内容のバックアップ
    //--------------------------------------------------------------------------
    private void BackupUnsaved() {

        //--- バックアップ済みまたは保存済みなら無効 ---
        if (IsBackupped || buttonSave.getVisibility() != View.VISIBLE) {
            // Writes unsaved edits to a free sibling name in the same format and with the same
            // password; e.g. 'Bank.chi' is itself taken, so the copy becomes 'Bank(2).chi'. It
            // runs at most once until ClearBackup resets the flag, and not at all when the save
            // button is hidden.
            return;
        }
        //--- バックアップ保存 ---
        BackupPath = GetSafeFileName(OpenFilePath);
        // SaveFile hides the save button and sets IsSaved for this copy too; onStop undoes both so
        // the real file still counts as unsaved.
        int result = SaveFile(BackupPath);
        if (result != Const.Status.Ok) {
            //--- 保存失敗 ---
            BackupPath = "";
            return;
        }

        //--- 保存成功 ---
        IsBackupped = true; //バックアップ済みフラグON
    }

    //--------------------------------------------------------------------------
    //--- 保存状態に戻す
    //--------------------------------------------------------------------------
    private void ClearBackup() {

        //--- バックアップ無し無効 ---
        if (!IsBackupped){
            // Deletes the copy made on stop once the editor is back in front, since the edits are
            // still in the panels.
            return;
        }
        //--- バックアップ削除 ---
        Common.deleteFile(this, BackupPath);

        //--- バックアップ情報クリア ---
        BackupPath  = "";
        IsBackupped = false;
    }

    //--------------------------------------------------------------------------
    //--- 編集済画面データをバックアップして未保存状態の表示に戻す
    //--------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();

        BackupUnsaved();
        //--- 非保存状態に戻す ---
        if (IsBackupped) {
            // SaveFile set the title to the backup path and hid the save button; restoring them
            // keeps the edits marked unsaved and the title on the real file.
            IsSaved = false;
            buttonSave.setVisibility(View.VISIBLE);
            textViewTitle.setText(Common.getDecodeRelative(parameter.rootPath, OpenFilePath));
        }
    }

    //--------------------------------------------------------------------------
    //--- 画面回転処理
    //--- バックアップして編集を終了する
    //--------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration config) {
        // When the activity handles a configuration change itself, it backs up unsaved edits and
        // closes instead of redrawing; the caller is told PARAM_SAVED true here whatever happened.
        super.onConfigurationChanged(config);

        BackupUnsaved();

        //--- 編集終了 ---
        Intent intent = new Intent();
        intent.putExtra(Const.PARAM_SAVED, true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    //--------------------------------------------------------------------------
    //--- 復帰
    //--- バックアップがあれば削除
    //--------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        // Paired with onStop: a backup made when the editor left the screen is deleted when it
        // returns, so a backup file stays on disk only if the editor is not restarted.
        super.onRestart();

        ClearBackup();
    }

    //--------------------------------------------------------------------------
    //--- onDestroyイベント
    //--- タイマーイベント解除して親のDestroyを呼び出す
    //--------------------------------------------------------------------------
    @Override
    protected void onDestroy() {

        //--- パスワードがあればキャッシュしてクリアタイマーセット ---
        if (IsAutoClose == false && TomboPassword.length() > 0) {
            // Unless the editor closed by timeout, the password goes to the shared cache with its
            // timeout so the next opening can skip the prompt; an auto-close drops it.
            Common.SavePwCache(this, TomboPassword);
            Common.SetPwTimer(this, parameter.timeout_pw);
        }

        //--- 編集画面解放時にローカルパスワードクリアイベント解除 ---
        ClearLocalPwTimer();
        //--- 自動閉鎖イベント解除 ---
        AutoCloseHandler.removeCallbacks(autoCloseTask);

        //画面消灯時のイベント処理停止
        if (parameter.screenoff && !IsAutoClose) {
            // After an auto-close, autoCloseTask has already unregistered the receiver and set it
            // to null.
            if (AutoCloseReceiver != null) {
                unregisterReceiver(AutoCloseReceiver);
                AutoCloseReceiver = null;
            }
        }

        //スリープ禁止が残っていれば解除
        if (wakeLock.isHeld()) {
            // Released here too, in case the activity ends while an encrypted file's timer still
            // holds it.
            wakeLock.release();
        }

        //表示中のダイアログを閉じる
        if (passwdDialog != null && passwdDialog.isShowing()) {
            // Dialogs still showing are dismissed so no window outlives the activity.
            passwdDialog.dismiss();
        }

        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.dismiss();
        }

        super.onDestroy();
    }

    //--------------------------------------------------------------------------
    //--- 文字変更リスナー
    //--------------------------------------------------------------------------
    private class OnChangeText implements  TextWatcher {
        /**
         * Reacts only after a change is complete; these two callbacks are required by TextWatcher
         * and do nothing.
         */
        public void onTextChanged(CharSequence ss, int start, int before, int count) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        //--------------------------------------------------------------------------
        //--- 文字変更リスナー
        //--------------------------------------------------------------------------
        public void afterTextChanged(Editable s) {
            //自動閉鎖タイマー延長
            SetAutoCloseTimer();
            //テキストを変更したら保存ボタンを表示
            if (buttonSave.getVisibility() != View.VISIBLE) {
                // Showing the save button is what marks the document changed for onClickBack and
                // BackupUnsaved.
                buttonSave.setVisibility(View.VISIBLE);
            }
        }
    }
}
