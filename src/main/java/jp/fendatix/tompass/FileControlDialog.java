/*
 * Shows a menu of file actions. Each button stores its Const.Control code in the public control
 * field and then closes the dialog with cancel(), so a cancel or dismiss handler can read which
 * action was chosen. Pressing back or tapping outside the dialog leaves control at NONE. For
 * directories, Send, Copy and Move are hidden, leaving Rename, Delete and Cancel.
 */
package jp.fendatix.tompass;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class FileControlDialog extends Dialog {
    public int control;

    public FileControlDialog(Context context, Boolean isDir) {
        super(context, R.style.Theme_TomPass_Dialog);
        // 0 equals Const.Control.NONE, so closing the dialog without tapping a button reads as no
        // action.
        control = 0;
        setContentView(R.layout.dialog_filecontrol);
        Window win = getWindow();
        // The window background is made transparent so that only the layout's own drawing shows.
        win.setBackgroundDrawableResource(android.R.color.transparent);

        TextView buttonSend = findViewById(R.id.textButtonSend);
        TextView buttonCopy = findViewById(R.id.textButtonCopy);
        TextView buttonRename = findViewById(R.id.textButtonRename);
        TextView buttonMove = findViewById(R.id.textButtonMove);
        TextView buttonDelete = findViewById(R.id.textButtonDelete);
        TextView buttonCancel = findViewById(R.id.textButtonCancel);

        buttonSend.setOnClickListener(this::onClickSend);
        buttonCopy.setOnClickListener(this::onClickCopy);
        buttonRename.setOnClickListener(this::onClickRename);
        buttonMove.setOnClickListener(this::onClickMove);
        buttonDelete.setOnClickListener(this::onClickDelete);
        buttonCancel.setOnClickListener(this::onClickCancel);

        // Folders offer only Rename, Delete and Cancel.
        if (isDir) {
            buttonSend.setVisibility(View.GONE);
            buttonCopy.setVisibility(View.GONE);
            buttonMove.setVisibility(View.GONE);
        }
    }

    public void onClickSend(View view) {
        control = Const.Control.SEND;
        cancel();
    }
    public void onClickCopy(View view) {
        control = Const.Control.COPY;
        cancel();
    }
    public void onClickRename(View view) {
        control = Const.Control.RENAME;
        cancel();
    }
    public void onClickMove(View view) {
        control = Const.Control.MOVE;
        cancel();
    }
    public void onClickDelete(View view) {
        control = Const.Control.DELETE;
        cancel();
    }
    public void onClickCancel(View view) {
        control = Const.Control.NONE;
        cancel();
    }
}
