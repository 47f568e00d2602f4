/*
 * Shows a message with Yes and No buttons in a dialog with a transparent background. Each button
 * records the choice in the public YES and NO flags and then cancels the dialog, so a caller reads
 * the flags once the dialog closes.
 */
package jp.fendatix.tompass;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class YesNoDialog extends Dialog {
    /**
     * Both flags stay false when the dialog is closed without a button, for example by the back
     * key.
     */
    public Boolean YES=false;
    public Boolean NO=false;

    private TextView textView;
    private Button buttonYes;
    private Button buttonNo;

    public YesNoDialog(Context context,String Message)  {
        super(context, R.style.Theme_TomPass_Dialog);
        setContentView(R.layout.dialog_yesno);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        textView=findViewById(R.id.yesnoMessage);
        buttonYes=findViewById(R.id.buttonYes);
        buttonNo=findViewById(R.id.buttonNo);

        textView.setText(Message);
        buttonYes.setOnClickListener(this::onClickYes);
        buttonNo.setOnClickListener(this::onClickNo);

    }

    public void onClickYes(View view) {
        YES=true;
        NO=false;
        cancel();
    }
    public void onClickNo(View view) {
        YES=false;
        NO=true;
        cancel();
    }


}
