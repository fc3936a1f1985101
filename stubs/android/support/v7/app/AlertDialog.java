package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support AlertDialog, whose Builder is called by its obfuscated members: the
 * dialog is the platform's AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        /** Lets the dialog be cancelled with Back. */
        public Builder a() {
            dialog.setCancelable(true);
            return this;
        }

        /** The content view. */
        public Builder a(View view) {
            dialog.setView(view);
            return this;
        }

        /** The positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** The negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** The message. */
        public Builder b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** The dialog. */
        public AlertDialog b() {
            return dialog;
        }
    }
}
