/*
 * Prompts for one line of text with a message and an initial value. OK copies the text and sets
 * OK; Cancel sets CANCEL. Both close the dialog through cancel(), so the caller tells them apart
 * by the flags. Closing any other way leaves both flags false and text empty.
 */
package jp.fendatix.tompass;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class InputDialog extends Dialog {
    public Boolean CANCEL;
    public Boolean OK;
    public String text;

    private TextView textView;
    private EditText editInput;
    private Button buttonOk;
    private Button buttonCancel;

    public InputDialog(Context context, String mess, String init_text) {
        super(context, R.style.Theme_TomPass_Dialog);
        OK = false;
        CANCEL = false;
        text = "";
        init(mess, init_text);
        Window w = getWindow();
        // The soft keyboard is asked to show as soon as the dialog opens.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void init(String mess, String init_text) {
        setContentView(R.layout.dialog_input);
        Window win = getWindow();
        win.setBackgroundDrawableResource(android.R.color.transparent);

        textView = findViewById(R.id.inputMessage);
        editInput = findViewById(R.id.editTextInput);
        buttonOk = findViewById(R.id.buttonInputOk);
        buttonCancel = findViewById(R.id.buttonInputCancel);

        textView.setText(mess);
        editInput.setText(init_text);
        // Puts the cursor at the end of the initial text.
        editInput.setSelection(init_text.length());

        buttonOk.setOnClickListener(this::onClickOk);
        buttonCancel.setOnClickListener(this::onClickCancel);
    }

    public void onClickOk(View v) {
        OK = true;
        CANCEL = false;
        // The text is captured only on OK, so after Cancel it stays "".
        text = editInput.getText().toString();
        this.cancel();
    }

    public void onClickCancel(View v) {
        OK = false;
        CANCEL = true;
        this.cancel();
    }
}
