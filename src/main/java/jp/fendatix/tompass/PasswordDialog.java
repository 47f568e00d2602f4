/*
 * Collects a password in a dialog and hands it back through public fields. show(int, String,
 * Boolean) records the request and mode, fills the field, and opens the window. When the
 * completion checkbox is on, a stored prefix is stripped from the incoming password for display
 * and added back on OK. onClickOk validates the result, then saves the checkbox state and sets OK,
 * CANCEL and Password before closing the dialog. onClickCancel clears Password and closes. Both
 * buttons close with cancel(), so any cancel listener runs in both cases.
 */
package jp.fendatix.tompass;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Crypt Password Dialog 
 * 
 ****************************************************************/
public class PasswordDialog extends Dialog {
	/**
	 * Request code from the latest show call, kept for the caller.
	 */
	public int Request;
	/**
	 * True only after onClickOk passes both validation checks.
	 */
	public Boolean OK = false;
	public Boolean CANCEL = true;
	/**
	 * Full password including any stored prefix; cleared on cancel.
	 */
	public String Password = "";
	//-----------------------------------------------------------------------
	private Context context;
	private Resources res;
	private CheckBox checkHokan;
	private CheckBox checkMask;
	private EditText editPass;
	private TextView textErr;
	/**
	 * When true, onClickOk requires at least 4 typed characters.
	 */
	private Boolean WriteMode;
	/**
	 * Stored prefix, loaded once in the constructor through loadPreference.
	 */
	private String PrePassword;
	//-----------------------------------------------------------------------
	public PasswordDialog(Context context) {
		super(context,R.style.Theme_TomPass_Dialog);
		this.context = context;

		this.setContentView(R.layout.dialog_password);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        res      = context.getResources();
        
		checkHokan = this.findViewById(R.id.checkBoxHokan);
		checkMask = this.findViewById(R.id.checkBoxMask);
		editPass = this.findViewById(R.id.editTextPassword2);
		textErr = findViewById(R.id.textViewPwErr);

		//-----------------------------------------------------------------------------------------
		checkHokan.setOnCheckedChangeListener(this::onCheckHokan);
		checkMask.setOnCheckedChangeListener(this::onCheckMask);

		//-----------------------------------------------------------------------------------------
        Button btn;

        btn    = this.findViewById(R.id.buttonPwCancel);
        btn.setOnClickListener(this::onClickCancel);

        btn    = this.findViewById(R.id.buttonPwOk);
        btn.setOnClickListener(this::onClickOk);

        // Asks for the soft keyboard when the dialog window gets focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		//-----------------------------------------------------------------------------------------
		loadPreference();
	}
	
	/**
	 * 保存されていた環境設定を読み込み
	 */  	
    private void loadPreference(){
  		SharedPreferences pref  = context.getSharedPreferences(Const.PREFERENCE_MAIN, Context.MODE_PRIVATE);
  		PrePassword      = Common.LoadPrePassword(context);

  		Boolean pre_chk;

   		// Defaults to true when the key has never been saved, so completion starts on.
   		pre_chk       = pref.getBoolean(Const.Key.PrePassOn,true);

  		this.checkHokan.setChecked(pre_chk);
    }
    
    /**
     * 環境設定を保存
     */
    private void savePreference() {
  		SharedPreferences pref   = context.getSharedPreferences(Const.PREFERENCE_MAIN, Context.MODE_PRIVATE);
  		SharedPreferences.Editor editor = pref.edit();
   		
  		// Only the completion checkbox is persisted, and only from onClickOk, so a cancel leaves
  		// the stored value unchanged.
  		editor.putBoolean(Const.Key.PrePassOn, this.checkHokan.isChecked());
        editor.apply();
    }

    /* パスワードダイアログを表示 */
    public void show(int request,String pass,Boolean mode) {
    	Request = request;
		WriteMode = mode;
		// A back key cancel must not read the OK of an earlier showing.
		OK = false;
	    //-------------------------------------------------
        String s;

        //-------------------------------------------------
        if (checkMask.isChecked()) {
            // The mask listener fires only when the box changes, so the input type is set again
            // here to match the current box state on every showing.
            editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        //-------------------------------------------------
        if (checkHokan.isChecked() && pass.indexOf(PrePassword) == 0) {
	        s = pass.substring(PrePassword.length());
     	} else {
    		s = pass;
     	}

        //-------------------------------------------------
        editPass.setText(s);
	    // Places the cursor after the prefilled text.
	    editPass.setSelection(editPass.getText().length());	//カーソルを文字末尾まで移動
	    editPass.requestFocus();
	    
        this.show();
    }
    
    @Override
    public void show() {
        // Opening through this no-argument form skips the setup in show(int, String, Boolean), so
        // Request, WriteMode and the field keep their earlier values.
        super.show();
    }
    
    //********************************************************************
	/**
	 * "補完"選択時処理
	 * @param button
	 * @param isChecked
	 */
    public void onCheckHokan(CompoundButton button, boolean isChecked){
    	// The listener is registered before loadPreference runs, so restoring a changed checkbox
    	// state also updates this label.
    	TextView pre = findViewById(R.id.textViewPre);
    	String text;
    	
    	if (isChecked) {
    		text = res.getString(R.string.GUI_AFTER_PASSWORD);
    	} else {
    		text = res.getString(R.string.GUI_PASSWORD);
    	}
    	pre.setText(text);
    }
    
    /** 
     * "マスク"選択時処理
     * @param view
     * @param isChecked
     */
    public void onCheckMask(CompoundButton view,boolean isChecked) {        
        if (isChecked) {
            editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        
        int s = editPass.getText().length();
        // Moves the caret back to the end after the input type changes.
        editPass.setSelection(s);  // カーソル位置を文末へ        
    }

    /** 
     * キャンセルボタンタッチ 
     * @param v
     */
    public void onClickCancel(View v) {
    	Password = "";
    	
    	//キーボードを隠す
		InputMethodManager imm;
		imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hides the keyboard using the button's window token before the dialog closes.
	    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
	    
	    OK = false;
	    CANCEL = true;
	    this.cancel();
    }
    
    /** 
     * OKボタンタッチ 
     * @param v
     */
    public void onClickOk(View v) {
    	String text;
    	
		if (checkHokan.isChecked()) {
	        // Rebuilds the full password from the stored prefix and the typed suffix.
	        text = PrePassword + editPass.getText().toString();
		} else {
	        text = editPass.getText().toString();
		}
		
		// Both checks return early and leave the dialog open, with the message in textErr.
		if (PasswordText.CheckInvalidChar(text)) {
			textErr.setText(res.getString(R.string.MSG_BAD_PW_ERR));
			return;
		}
        
		// Counts only the typed text, not the prefix: with completion on, typing "abc" fails here
		// even when the full password is longer.
		if (WriteMode && editPass.getText().length() < 4) {
			textErr.setText(res.getString(R.string.MSG_SHORT_PW_ERR));
			return;
		}
        
		Password = text;
		
		savePreference();
		
        //PW一時保存をクリア
        Common.ClearPwCache(context);
        
    	//キーボードを隠す
		InputMethodManager imm;
		imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
	    
	    // Set before cancel() so any cancel listener reads the final values.
	    OK = true;
	    CANCEL = false;
	    this.cancel();
   }
}
