/*
 * Static helpers that build AlertDialogs from string resources. createDialog wires its positive
 * button to a shared ConfirmListener and keeps the created dialog in a static field. showDialog
 * shows a message whose button only dismisses. setListener writes the listener into the static
 * field, so it must be called on some instance before the confirm button is pressed.
 */
package com.zalletia.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class DialogHelper {
    private static ConfirmListener listener;
    private static AlertDialog dialog;

    public static Dialog createDialog(final Context context, int resId, int textId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(resId);
        builder.setPositiveButton(textId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the static listener when the button is clicked, so the latest
                        // setListener value wins.
                        listener.onConfirm();
                    }
                });
        // The static dialog field now points to this dialog, replacing any earlier one.
        return dialog = builder.create();
    }

    public static void showDialog(final Context context, int resId, int textId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(resId);
        // With a null click listener, the button just dismisses the dialog.
        builder.setPositiveButton(textId, null);
        builder.show();
    }

    public void setListener(ConfirmListener confirmListener) {
        this.listener = confirmListener;
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
