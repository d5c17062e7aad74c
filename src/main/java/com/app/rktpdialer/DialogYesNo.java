/*
 * A two-button dialog whose texts are fixed when it is built and whose button actions are attached
 * when it is created. Callers build it, set both listeners and then show it, because onCreate
 * reads the listeners only at that moment.
 */
package com.app.rktpdialer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/** A dialog with a title, a message and two buttons, each running the listener given for it. */
public class DialogYesNo extends Dialog {
    private final String title, msg, yesText, noText;
    /**
     * Not final because they are set after construction. Since onCreate reads them, a listener set
     * after the dialog is first shown never reaches its button.
     */
    private View.OnClickListener yesClickListener, noClickListener;

    public DialogYesNo(Activity activity, String title, String msg, String yesText, String noText) {
        super(activity);
        this.title = title;
        this.msg = msg;
        this.yesText = yesText;
        this.noText = noText;
    }

    public void setYesClickListener(View.OnClickListener listener) {
        yesClickListener = listener;
    }

    public void setNoClickListener(View.OnClickListener listener) {
        noClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_yes_no);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(msg);
        Button yes = findViewById(R.id.dialog_yes);
        yes.setText(yesText);
        // Neither button closes the dialog itself, so a listener that should close it must call
        // dismiss.
        yes.setOnClickListener(yesClickListener);
        Button no = findViewById(R.id.dialog_no);
        no.setText(noText);
        no.setOnClickListener(noClickListener);
    }
}
