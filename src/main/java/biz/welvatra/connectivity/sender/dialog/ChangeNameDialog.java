/*
 * Shows an editable name prefilled from the two-argument constructor with all of it selected, and
 * reports a changed name through the listener. Cancel, or OK with an unchanged name, only cancels
 * the dialog. OK with a different name calls onPositiveClicked and then dismisses. A listener must
 * be set before OK is pressed with a change, and onNegativeClicked is never called from here.
 */
package biz.welvatra.connectivity.sender.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.R;

/**
 * 수신기 이름 변경 다이얼로그
 */

public class ChangeNameDialog extends Dialog implements View.OnClickListener {
    private static final int LAYOUT = R.layout.dialog_sender_name;
    private Context context;
    private EditText editTextName;
    private TextView textViewCancel;
    private TextView textViewOk;

    /**
     * Starting name, null when the one-argument constructor is used. The field then shows empty
     * text, and because "".equals(null) is false, any OK press counts as a change.
     */
    private String mName;
    private ChangeNameDialogListener dialogListener;

    public ChangeNameDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public ChangeNameDialog(Context context, String name) {
        super(context);
        this.context = context;
        mName = name;
    }

    public void setDialogListener(ChangeNameDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context.setTheme(R.style.ColoredHandleTheme);
        setContentView(LAYOUT);

        editTextName = findViewById(R.id.editTextName);
        editTextName.setText(mName);
        editTextName.selectAll();

        textViewCancel = findViewById(R.id.button_cancel);
        textViewOk = findViewById(R.id.button_ok);

        textViewCancel.setOnClickListener(this);
        textViewOk.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_cancel:
                cancel();
                break;

            case R.id.button_ok:
                String newName = editTextName.getText().toString();
                if (newName.equals(mName)) {
                    cancel();
                } else {
                    dialogListener.onPositiveClicked(newName);
                    dismiss();
                }
        }
    }
}
