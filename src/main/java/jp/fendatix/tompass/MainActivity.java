/*
 * Browses note files under a folder tree granted as a tree uri, listing subfolders and .txt, .chi,
 * .cta and .ctb files through DocumentFile. onCreate loads preferences, checks the root and either
 * opens settings or walks to the saved folder with initdir, then lists it with chdir. chdir
 * refills listBuffer, the same list the adapter draws. A control dialog picks an action for
 * selectDoc; copy and move finish only when the paste button is pressed. Settings and editor
 * results return through onActivityResult, and onDestroy saves the current folder.
 */
package jp.fendatix.tompass;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity {
    /**
     * Filled by LoadPreference; rootPath is the tree uri everything else is resolved against.
     */
    private final Parameter parameter = new Parameter();
    private DocumentFile rootDir;
    private DocumentFile currentDir;
    /**
     * The same list object is handed to the adapter, so chdir clears and refills it in place
     * rather than replacing it.
     */
    private final ArrayList<DocInfo> listBuffer = new ArrayList();
    private TextView textViewDir;
    private ImageButton buttonPaste;
    private ListView listView;
    private ListAdapter adapter;
    private Dialog versionDialog;
    /**
     * True when the activity was started with Const.ACTION_MASHROOM. In that case, text returned
     * by the editor is passed back to the caller as "replace_key" and this activity ends.
     */
    private Boolean IsMashCall;
    private FileControlDialog fileDialog;
    /**
     * Row chosen in onClickFileControl. The close handlers, onClickPaste and onClickMovePaste read
     * it later, so it must stay set until a copy or move is pasted.
     */
    private DocInfo selectDoc;
    private InputDialog renameDialog;
    private YesNoDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String action;

        super.onCreate(savedInstanceState);
        // A launcher start that is not the root of its task finishes at once, before any layout is
        // set.
        if(!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(getIntent().getAction())){
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        action = getIntent().getAction();
        if((action != null) && action.equals(Const.ACTION_MASHROOM)) {
            IsMashCall = true;
        }else{
            IsMashCall = false;
        }

        // 画面部品取得
        this.adapter = new ListAdapter(this, R.layout.part_filelist, listBuffer);
        this.textViewDir = findViewById(R.id.textViewDir);
        this.buttonPaste = findViewById(R.id.buttonPaste);
        this.listView = findViewById(R.id.listView);
        this.listView.setAdapter(adapter);

        // パラメータを取得
        LoadPreference();

        // ルートフォルダが未設定または読めなければ設定画面を開く
        rootDir = null;
        // Any exception here leaves rootDir null, which the check below sends to the settings
        // screen.
        try{rootDir = DocumentFile.fromTreeUri(this, Uri.parse(this.parameter.rootPath));}catch(Exception e){}
        if((rootDir == null) || (rootDir.isDirectory() == false) || (rootDir.canRead() == false)){
            // Returns before initdir, so currentDir stays null. onActivityResult uses that null to
            // finish when settings return without OK.
            onClickSetting(null);
            return;
        }

        // カレントフォルダを設定
        adapter.setMonoFont(parameter.fontPitch == Const.FontType.monospace);
        // initdir must run first. It sets currentDir to the deepest existing folder on the saved
        // path, and chdir then lists that folder.
        initdir(this.parameter.curPath);
        chdir(currentDir);
    }

    private void LoadPreference(){
        SharedPreferences pref;
        pref = getSharedPreferences(Const.PREFERENCE_MAIN, MODE_PRIVATE);
        this.parameter.rootPath = pref.getString(Const.Key.RootPath, "");
        this.parameter.curPath = pref.getString(Const.Key.CurPath, "");
        this.parameter.charCode = pref.getString(Const.Key.CharCode, Const.CharCode.utf8);
        // Preferences keep an int code. Here it becomes the line-ending string; any value other
        // than Const.CrCode.Win falls back to Const.DefCrCode.
        if(pref.getInt(Const.Key.CrCode, Const.CrCode.Def) == Const.CrCode.Win){
            this.parameter.crCode = Const.WinCrCode;
        }else{
            this.parameter.crCode = Const.DefCrCode;
        }
        this.parameter.fontPitch = pref.getInt(Const.Key.FontPitch, Const.FontType.normal);
        this.parameter.timeout_pw = pref.getLong(Const.Key.PwTimeout, Const.DefTimeout);
    }

    /**
     * Persists only curPath, taken from currentDir; if no folder was ever opened, an empty string
     * is stored.
     */
    private void SavePreference(){
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        pref = getSharedPreferences(Const.PREFERENCE_MAIN, MODE_PRIVATE);
        editor = pref.edit();
        // カレントパスの保存
        if(this.currentDir == null){
            this.parameter.curPath = "";
        }else {
            this.parameter.curPath = this.currentDir.getUri().toString();
        }
        editor.putString(Const.Key.CurPath, this.parameter.curPath);
        editor.apply();
    }

    /**
     * Makes doc current, shows its path relative to the root, and rebuilds listBuffer from its
     * children. Unreadable entries are dropped, as are files whose lower-cased extension is not
     * one of the four note types; the rest are sorted and the adapter is notified.
     */
    private void chdir(DocumentFile doc){
        DocInfo docInfo;
        int i;
        DocumentFile[] docs;

        currentDir = doc;
        String Relative = Common.getDecodeRelative(this.parameter.rootPath, this.currentDir.getUri().toString());
        textViewDir.setText(Relative);
        listBuffer.clear();
        docs = currentDir.listFiles();
        for (i = 0; i < docs.length; i++) {
            docInfo = new DocInfo();
            docInfo.doc = docs[i];
            if(docInfo.doc.canRead()) {
                docInfo.uripath = docInfo.doc.getUri().toString();
                docInfo.name = docInfo.doc.getName();
                // The extension is lower-cased before both the strip and the filter. For example,
                // "Memo.TXT" gives ext ".txt" and name "Memo", so rename and paste later rebuild
                // the file name as name plus ".txt".
                docInfo.ext = Common.getUriExtName(docInfo.name).toLowerCase();
                docInfo.isDir = docInfo.doc.isDirectory();
                if(docInfo.isDir){
                    // Folders keep their full name, any dot included, and an empty ext, so the
                    // filter below accepts them on isDirectory alone.
                    docInfo.ext = "";
                }else{
                    docInfo.name = docInfo.name.substring(0, docInfo.name.length() - docInfo.ext.length());
                }
                // Files with any other extension are skipped, so they never appear and cannot be
                // opened from here.
                if (docInfo.doc.isDirectory() ||
                        docInfo.ext.equals(".txt") ||
                        docInfo.ext.equals(".chi") ||
                        docInfo.ext.equals(".cta") ||
                        docInfo.ext.equals(".ctb")) {
                    listBuffer.add(docInfo);
                }
            }
        }
        Collections.sort(listBuffer, sorter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Walks from the root along the path relative to it, and stops at the first segment that is
     * missing or not a directory.
     */
    private void initdir(String path){
        int i;
        String Relative;
        String[] sp;
        DocumentFile doc;

        currentDir = rootDir;
        // Path of the saved folder relative to the root. A folder outside the root, or one since
        // removed, ends the walk early at the last folder that still exists.
        Relative = Common.getDecodeRelative(currentDir.getUri().toString(), path);
        sp = Relative.split("/");
        for(i=0; i < sp.length; i++){
            // Empty segments, from a leading slash or doubled slashes, are skipped rather than
            // looked up.
            if(sp[i].length() != 0){
                doc = currentDir.findFile(sp[i]);
                if(doc == null || doc.isDirectory() == false) {
                    return;
                }else{
                    currentDir = doc;
                }
            }
        }
    }

    /**
     * Every folder sorts before every file; within each group, names compare after upper-casing.
     * For example, folder "zeta" precedes file "alpha", and files "apple" and "Banana" order as
     * APPLE before BANANA.
     */
    Comparator<DocInfo> sorter = new Comparator<DocInfo>() {
        @Override
        public int compare(DocInfo obj1, DocInfo obj2) {
            if (obj1.isDir) {
                if (obj2.isDir) {
                    return obj1.name.toUpperCase().compareTo(obj2.name.toUpperCase());
                }
                return -1;
            }
            if (obj2.isDir) {
                return 1;
            }
            return obj1.name.toUpperCase().compareTo(obj2.name.toUpperCase());
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After settings return OK, preferences and the font are reloaded, and the list restarts
        // at the new root rather than at the saved subfolder.
        if ((requestCode == Const.Request.SETTING) && (resultCode == RESULT_OK)) {
            LoadPreference();
            adapter.setMonoFont(this.parameter.fontPitch == Const.FontType.monospace);
            chdir(DocumentFile.fromTreeUri(this, android.net.Uri.parse(this.parameter.rootPath)));
        }else if ((requestCode == Const.Request.SETTING) && (currentDir == null)) {
            // Settings gave no folder on a first start, so the browser closes as back at the
            // root does; the next start opens settings again.
            finish();
        }
        // The list is reread only when the editor reports a save, so new or changed files show up.
        if(requestCode == Const.Request.EDITOR && resultCode == RESULT_OK) {
            if (data.getBooleanExtra(Const.PARAM_SAVED, false)) {
                chdir(currentDir);
            }
            // This ends the activity only when the editor also returned text. Without
            // PARAM_MASHTEXT the browser stays open.
            if(IsMashCall) {
                Intent result = new Intent();
                String strRep = data.getStringExtra(Const.PARAM_MASHTEXT);
                if(strRep != null) {
                    result.putExtra("replace_key",strRep);
                    setResult(RESULT_OK,result);
                    finish();
                }
            }

        }
    }


    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickRefreash(View view) {
        chdir(currentDir);
    }

    /**
     * The class is named as a string, and the transition is set to no animation both here and in
     * OpenFile.
     */
    public void onClickSetting(View view) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(this, "jp.fendatix.tompass.SettingActivity");
        startActivityForResult(intent, Const.Request.SETTING);
        overridePendingTransition(0, 0);
    }

    /**
     * Creates a file in the current folder holding only the default title, then opens it in the
     * editor. If writing fails, the error is shown but the editor is still opened and the list
     * refreshed.
     */
    public void onClickNewFile(View view) {
        String newfile;
        adapter.clearSelect();
        buttonPaste.setVisibility(View.GONE);
        // getNewFileName joins the folder uri and the default name; GetSafeFileName then numbers
        // it until no note file of that base name exists.
        newfile = GetSafeFileName(Common.getNewFileName(currentDir.getUri().toString(), getString(R.string.NEWFILE_NAME)));
        Common.createFile(this, this.parameter.rootPath, newfile);
        TextFile.Write(this, newfile, getString(R.string.NEWFILE_TITLE), this.parameter.charCode, this.parameter.crCode);
        if(TextFile.Status != TomboFile.OK){
            Common.MessageShow(this, getString(R.string.MSG_CREATE_FILE_ERR));
        }
        OpenFile(newfile);
        chdir(currentDir);
    }

    public void onClickNewDir(View view) {
        String newdir;
        DocumentFile doc;
        adapter.clearSelect();
        buttonPaste.setVisibility(View.GONE);
        newdir = Common.getNewFileName(currentDir.getUri().toString(), getString(R.string.NEWDIR_NAME));
        // The unused uri is decoded back to a plain name, because createDirectory takes a display
        // name, not a uri.
        newdir = Common.getDecodeFileName(GetSafeDirName(newdir));
        doc = currentDir.createDirectory(newdir);
        if(doc != null) {
            // Selecting before chdir means the new folder is highlighted when chdir notifies the
            // adapter.
            adapter.setSelect(doc.getUri().toString());
            chdir(currentDir);
        }else{
            Common.MessageShow(this, getString(R.string.MSG_CREATE_DIR_ERR));
        }
    }

    /**
     * Each of the three buttons reads its stored template. An empty result falls back to the
     * built-in lines, each followed by "\n". The first line becomes the file name and the whole
     * body its content.
     */
    public void onClickNewTemplate(View view) {
        adapter.clearSelect();
        buttonPaste.setVisibility(View.GONE);
        String body = "", Title, newfile, strLine;
        int a;

        if(view.getId() == R.id.buttonNew1){
            body = TextFile.Read(this, getFilesDir() + "/template1", "UTF-8");
            if(body.length() == 0) {
                for (a = 0; a < Const.DefTemplate1.length; a++) {
                    strLine = body + Const.DefTemplate1[a];
                    body = strLine + "\n";
                }
            }
        }else if(view.getId() == R.id.buttonNew2) {
            body = TextFile.Read(this, getFilesDir() + "/template2", "UTF-8");
            if(body.length() == 0) {
                for (a = 0; a < Const.DefTemplate2.length; a++) {
                    strLine = body + Const.DefTemplate2[a];
                    body = strLine + "\n";
                }
            }
        }else if(view.getId() == R.id.buttonNew3) {
            body = TextFile.Read(this, getFilesDir() + "/template3", "UTF-8");
            if(body.length() == 0) {
                for (a = 0; a < Const.DefTemplate3.length; a++) {
                    strLine = body + Const.DefTemplate3[a];
                    body = strLine + "\n";
                }
            }
        }
        // The title is the text before the first newline; the built-in bodies end every line with
        // one.
        a = body.indexOf("\n");
        Title = body.substring(0, a);
        if (Title.length() == 0) Title = getString(R.string.NEWFILE_TITLE);
        // Characters that file names cannot hold become underscores. For example, "a/b:c" becomes
        // "a_b_c".
        Title = Title.replaceAll("[\\\\,/:*?<>|\"]", "_");
        newfile = Common.getNewFileName(currentDir.getUri().toString(), Title + ".txt");
        newfile = GetSafeFileName(newfile);
        Common.createFile(this, this.parameter.rootPath, newfile);
        TextFile.Write(this, newfile, body, this.parameter.charCode, this.parameter.crCode);
        if(TextFile.Status != TomboFile.OK){
            Common.MessageShow(this, getString(R.string.MSG_CREATE_FILE_ERR));
        }
        OpenFile(newfile);
        chdir(currentDir);
    }

    /**
     * The editor gets the file's uri string and the mash flag; its result comes back to
     * onActivityResult under Const.Request.EDITOR.
     */
    private void OpenFile(String Path) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(this, "jp.fendatix.tompass.EditorActivity");
        intent.putExtra(Const.PARAM_URINAME, Path);
        intent.putExtra(Const.PARAM_MASHCALL, IsMashCall);
        startActivityForResult(intent, Const.Request.EDITOR);
        overridePendingTransition(0, 0);
    }

    /**
     * getPositionForView maps the tapped row child to its index, which is also its index in
     * listBuffer because the adapter draws that list in order.
     */
    public void onClickFile(View view) {
        int pos = listView.getPositionForView(view);
        DocInfo docInfo = listBuffer.get(pos);
        if(docInfo.isDir) {
            chdir(docInfo.doc);
        }else{
            // Opening a file cancels any pending copy or move, clearing the highlight and hiding
            // the paste button.
            adapter.clearSelect();
            buttonPaste.setVisibility(View.GONE);
            OpenFile(docInfo.uripath);
        }
    }

    /**
     * Any pending copy or move is dropped first, then the menu for this row opens. Its choice is
     * read when the dialog is cancelled.
     */
    public void onClickFileControl(View view) {
        buttonPaste.setVisibility(View.GONE);
        adapter.clearSelect();
        int pos = listView.getPositionForView(view);
        selectDoc = listBuffer.get(pos);
        fileDialog = new FileControlDialog(this, selectDoc.isDir);
        fileDialog.setOnCancelListener(this::onCloseFileControlDialog);
        fileDialog.show();
    }

    /**
     * Runs when the control dialog closes; its control value picks the action applied to
     * selectDoc.
     */
    private void onCloseFileControlDialog(DialogInterface dialog) {
        FileControlDialog fileDialog = (FileControlDialog)dialog;
        // 1:共有 2:コピー 3:名前変更 4:移動 5:削除
        if (fileDialog.control == Const.Control.SEND) {
            final Intent intent1 = new Intent(Intent.ACTION_SEND);
            intent1.setType(Const.Mime.BIN);
            intent1.putExtra(Intent.EXTRA_STREAM, Uri.parse(selectDoc.uripath));
            try {
                // Any failure to start the chooser is ignored.
                startActivity(Intent.createChooser(intent1, ""));
            }catch(Exception e){
            }
        }
        else if (fileDialog.control == Const.Control.COPY) {
            // Copy only marks the source and shows paste bound to onClickPaste. The user may
            // change folder before pressing paste, which then writes into the folder current at
            // that moment.
            adapter.setSelect(selectDoc.uripath);
            adapter.notifyDataSetChanged();
            buttonPaste.setOnClickListener(this::onClickPaste);
            buttonPaste.setVisibility(View.VISIBLE);
        }
        else if (fileDialog.control == Const.Control.RENAME) {
            renameDialog = new InputDialog(this, getString(R.string.MENU_RENAME), selectDoc.name);
            renameDialog.setOnCancelListener(this::onCloseRenameDialog);
            renameDialog.show();
        }
        else if (fileDialog.control == Const.Control.MOVE) {
            adapter.setSelect(selectDoc.uripath);
            adapter.notifyDataSetChanged();
            // Move works like copy, but paste is bound to onClickMovePaste, which deletes the
            // source after a good copy.
            buttonPaste.setOnClickListener(this::onClickMovePaste);
            buttonPaste.setVisibility(View.VISIBLE);
        }
        else if (fileDialog.control == Const.Control.DELETE) {
            deleteDialog = new YesNoDialog(this, selectDoc.name + "\n" + getString(R.string.MENU_DELETE));
            deleteDialog.setOnCancelListener(this::onCloseDeleteDialog);
            deleteDialog.show();
        }
    }

    private void onCloseDeleteDialog(DialogInterface dialog) {
        YesNoDialog mnd = (YesNoDialog)dialog;
        if(mnd.YES == true){
            Boolean res;
            if(selectDoc.isDir) {
                // Only an empty folder is deleted. A folder with children shows a message and
                // nothing is removed.
                if(selectDoc.doc.listFiles().length != 0) {
                    Common.MessageShow(this, getString(R.string.MSG_DIR_NOTEMPTY));
                    return;
                }
                res = selectDoc.doc.delete();
            }
            else {
                res = selectDoc.doc.delete();
            }
            if(res) {
                chdir(currentDir);
            }else {
                Common.MessageShow(this, getString(R.string.MSG_DELETE_ERR));
            }
        }
    }

    private void onCloseRenameDialog(DialogInterface dialog) {
        String newfilename;
        String old_path, new_path;
        InputDialog mnd = (InputDialog)dialog;
        // Nothing happens unless the user confirmed with OK and typed a non-empty name.
        if(mnd.OK && (mnd.text.length() != 0)) {
            if (selectDoc.isDir){
                old_path =  selectDoc.uripath;
                String dirName = Common.getUriDirName(old_path);
                newfilename = Common.getDecodeFileName(old_path);
                // Renaming to the current name is a no-op. Otherwise the typed name is numbered
                // until no entry of that name exists in the current folder.
                if (!mnd.text.equals(newfilename)) {
                    newfilename = Common.getDecodeFileName(GetSafeDirName(
                            Common.getNewFileName(currentDir.getUri().toString(), mnd.text)));

                    if(selectDoc.doc.renameTo(newfilename)){
                        // The expected new uri is built from the parent uri plus the encoded name,
                        // so the renamed row is highlighted when it matches.
                        adapter.setSelect(dirName + Uri.encode(newfilename));
                        chdir(currentDir);
                    }else{
                        Common.MessageShow(this, getString(R.string.MSG_RENAME_ERR));
                    }
                }
            }
            else {
                old_path =  selectDoc.uripath;
                String dirName = Common.getUriDirName(old_path);
                String prefix = selectDoc.name;
                String ext = selectDoc.ext;
                // The user edits only the base name; the stored lower-case extension is appended.
                // For example, "Memo" typed as "Notes" becomes "Notes.txt", and an unchanged name
                // does nothing.
                newfilename = mnd.text + ext;
                if (!newfilename.equals(prefix + ext)) {
                    // GetSafeFileName rejects a base name already used with any of the four note
                    // extensions, so the renamed file may receive a "(2)" suffix.
                    new_path = GetSafeFileName(dirName + Uri.encode(newfilename));
                    newfilename = Common.getDecodeFileName(new_path);
                    if(selectDoc.doc.renameTo(newfilename)) {
                        adapter.setSelect(dirName +  Uri.encode(newfilename));
                        chdir(currentDir);
                    }else{
                        Common.MessageShow(this, getString(R.string.MSG_RENAME_ERR));
                    }
                }
            }
        }
    }

    public void onClickMovePaste(View v) {
        // The source is deleted only after onClickPaste reports that both the read and the write
        // succeeded.
        if(!onClickPaste(v).booleanValue()){
            return;
        }
        Common.deleteFile(this, selectDoc.uripath);
        chdir(currentDir);
    }

    /**
     * Returns true only when the read and the write both leave TomboFile.Status at OK.
     */
    public Boolean onClickPaste(View v) {
        byte[] cryptdata;
        String newfile;
        Boolean result = false;

        // TomboFile.Status is checked after each step. A failed read skips the write and ends in
        // the error message.
        cryptdata = TomboFile.ReadFile(this, selectDoc.uripath);
        // The name is kept and made unique in the current folder. For example, pasting "Memo.txt"
        // where it already exists gives "Memo(2).txt".
        newfile = Common.getNewFileName(currentDir.getUri().toString(), selectDoc.name + selectDoc.ext);
        newfile = GetSafeFileName(newfile);
        Common.createFile(this, this.parameter.rootPath, newfile);
        if(TomboFile.Status == TomboFile.OK){
            TomboFile.WriteFile(this, newfile, cryptdata);
        }
        if(TomboFile.Status == TomboFile.OK) {
            buttonPaste.setVisibility(View.GONE);
            adapter.setSelect(newfile);
            chdir(currentDir);
            result = true;
        }else{
            Common.MessageShow(this, getString(R.string.MSG_CREATE_FILE_ERR));
        }
        return result;
    }

    /**
     * Tries the base name, then base(2) up to base(1024). Each candidate is refused if it exists
     * with any of the four extensions in either case, and the first free one is returned with the
     * lower-cased original extension. If all 1024 are taken, the input is returned unchanged.
     */
    private String GetSafeFileName(String newfilename){
        int i;
        String dirName, prefix, newPath, ext;
        String[] exts = new String[]{
                ".txt", ".txt".toUpperCase(),
                ".chi", ".chi".toUpperCase(),
                ".cta", ".cta".toUpperCase(),
                ".ctb", ".ctb".toUpperCase()
        };
        Boolean bRes;

        dirName = Common.getUriDirName(newfilename);
        prefix = Common.getUriFileNameWithoutExt(newfilename);
        ext = Common.getUriExtName(newfilename).toLowerCase();
        for(i=1; i <= 1024; i++) {
            if (i == 1) {
                newPath = dirName + prefix;
            } else {
                newPath = dirName + prefix + "(" + String.valueOf(i) + ")";
            }
            // 対象拡張子のいずれかで同名ファイルがあれば次の番号を試す
            bRes = false;
            for(int j=0; j < exts.length; j++){
                bRes = Common.isExist(this, newPath + exts[j]);
                if(bRes) break;
            }
            if(!bRes){
                return newPath + ext;
            }
        }
        return newfilename;
    }

    /**
     * Uses the same numbering as GetSafeFileName but checks only the exact path, as folders carry
     * no extension. It returns the input unchanged if all 1024 candidates exist.
     */
    private String GetSafeDirName(String newfilename){
        int i;
        String newPath;
        Boolean bRes;

        for(i=1; i <= 1024; i++) {
            if (i == 1) {
                newPath = newfilename;
            } else {
                newPath = newfilename + "(" + String.valueOf(i) + ")";
            }
            bRes = Common.isExist(this, newPath);
            if(!bRes) {
                return newPath;
            }
        }
        return newfilename;
    }

    public void onClickVesion(View v) {
        versionDialog = new Dialog(this, R.style.Theme_TomPass_Dialog);
        versionDialog.setContentView(R.layout.dialog_version);
        Window window = versionDialog.getWindow();
        // The transparent window background lets the dialog layout's own shape show.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        versionDialog.show();
    }

    /**
     * Called from the version dialog's layout, so versionDialog is already set when this runs.
     */
    public void onClickGoogleBadge(View v) {
        versionDialog.cancel();
        Uri uri = Uri.parse(getString(R.string.tompass_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickVersionClose(View v) {
        versionDialog.cancel();
    }

    @Override
    public void onBackPressed() {
        DocumentFile parent;
        // Children reached through listFiles and findFile carry their parent. The root made by
        // fromTreeUri has none, so back at the root closes the activity instead of leaving the
        // granted tree.
        parent = currentDir.getParentFile();
        if(parent == null){
            super.onBackPressed();
            finish();
        }else{
            chdir(parent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from settings or the editor.
        Common.UpdateColorMode(this);
    }

    @Override
    protected void onDestroy() {
        // Saves the folder first so the next start reopens it. Dialogs still showing are then
        // dismissed before the activity goes away.
        SavePreference();
        if(versionDialog != null && versionDialog.isShowing()) {
            versionDialog.dismiss();
        }
        if(fileDialog != null && fileDialog.isShowing()) {
            fileDialog.dismiss();
        }
        if(renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
        }
        if(deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        super.onDestroy();
    }

}
