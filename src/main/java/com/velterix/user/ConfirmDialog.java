/*
 * Shows a title-less confirmation dialog built from the dialog_exit layout, with an optional
 * message resource and optional button labels taken from the constructors. onCreate finds the
 * buttons, applies the labels and attaches a ClickHandler to each. The handler sends cancel clicks
 * to onCancel and either ok button to onConfirm of the listener given to setConfirmListener. The
 * showCancel flag decides which of two layout sections is shown and which ok button is wired.
 * DialogActions is a ready-made listener that opens LoginActivity on confirm and dismisses the
 * dialog in both cases.
 */
package com.velterix.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velterix.scene3d.R;

/**
 * Confirmation dialog with a cancel button and one of two ok buttons; every click is forwarded to
 * the ConfirmListener set through setConfirmListener.
 */
public class ConfirmDialog extends Dialog {

    /**
     * Receives every button click and stays null until setConfirmListener is called.
     */
    private ConfirmListener callback;
    private Context context;
    /**
     * Dismissed by DialogActions; only the two-argument constructor sets it, and onCreate sets it
     * again for every instance.
     */
    private Dialog dialog;
    private Boolean showCancel = true;
    /**
     * -1 means no message resource, so onCreate leaves the layout's own text in dialog_text.
     */
    private int messageResId = -1;
    /**
     * A null okText or cancelText keeps the label defined in the layout.
     */
    private String okText;
    private String cancelText;
    private Button okButton;
    private Button cancelButton;

    public ConfirmDialog(Context context, int theme) {
        super( context, theme );
        showCancel = true;
        this.context = context;
        dialog = this;
    }

    public ConfirmDialog(Context context, int theme, int messageResId) {
        super( context, theme );
        this.messageResId = messageResId;
        showCancel = true;

        this.context = context;
    }

    public ConfirmDialog(Context context, int theme, int messageResId, Boolean showCancel) {
        super( context, theme );
        this.messageResId = messageResId;
        this.showCancel = showCancel;
        this.context = context;
    }

    public ConfirmDialog(Context context, int theme, int messageResId, Boolean showCancel, String okText, String cancelText) {
        super( context, theme );
        this.messageResId = messageResId;
        this.showCancel = showCancel;
        this.okText = okText;
        this.cancelText = cancelText;
        this.context = context;
    }

    /**
     * Changes the label only once onCreate has looked up the button; before that the call does
     * nothing.
     */
    private void setOkText(String okText) {
        if (okButton != null) {
            okButton.setText( okText );
        }
    }

    private void setCancelText(String text) {
        if (cancelButton != null) {
            cancelButton.setText( text );
        }
    }

    private class ClickHandler implements android.view.View.OnClickListener {

        @Override
        public void onClick(View view) {
            // setConfirmListener must be called before any button is clicked, because callback is used
            // here without a null check. Both ok ids lead to onConfirm, so either layout's ok
            // button confirms.
            switch (view.getId()) {
                case R.id.dialog_exit_cancel:
                    callback.onCancel();
                    break;
                case R.id.dialog_exit_ok:
                    callback.onConfirm();
                    break;
                case R.id.dialog_exit_ok1:
                    callback.onConfirm();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * A listener to pass to setConfirmListener: confirm starts LoginActivity from the dialog's
     * context and dismisses, and cancel only dismisses. It relies on the dialog field, which
     * onCreate sets whichever constructor was used.
     */
    private class DialogActions implements ConfirmListener {

        @Override
        public void onConfirm() {
            Intent intent = new Intent( context, LoginActivity.class );
            context.startActivity( intent );
            dialog.dismiss();

        }

        @Override
        public void onCancel() {
            dialog.dismiss();
        }

    }

    public interface ConfirmListener {

        public void onConfirm();

        public void onCancel();
    }

    public DialogActions createActions() {
        return new DialogActions();
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.callback = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        dialog = this;
        // The no-title feature must be requested before setContentView adds content, or Android
        // rejects the request.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.dialog_exit );
        cancelButton = (Button) this.findViewById( R.id.dialog_exit_cancel );
        if (cancelText != null) {
            setCancelText( cancelText );
        }
        cancelButton.setOnClickListener( new ClickHandler() );

        // use first or second dialog's layout
        /**
         * Set text
         */
        if (messageResId != -1)
            ((TextView) this.findViewById( R.id.dialog_text )).setText( messageResId );

        // False hides dialog_main1 with its cancel button, shows dialog_main2 and wires its
        // dialog_exit_ok1 button; true uses dialog_exit_ok in the default layout. A null
        // showCancel throws when it is unboxed here.
        if (!showCancel) {
            findViewById( R.id.dialog_main1 ).setVisibility( android.view.View.GONE );
            View secondLevelLayout = findViewById( R.id.dialog_main2 );
            secondLevelLayout.setVisibility( android.view.View.VISIBLE );
            okButton = (Button) secondLevelLayout.findViewById( R.id.dialog_exit_ok1 );
            if (okText != null) {
                setOkText( okText );
            }
            okButton.setOnClickListener( new ClickHandler() );
        } else {
            okButton = (Button) this.findViewById( R.id.dialog_exit_ok );
            if (okText != null) {
                setOkText( okText );
            }
            okButton.setOnClickListener( new ClickHandler() );
        }
    }

}
