/*
 * Shows an alert dialog for a live Activity and does nothing for a finishing or destroyed one. Any
 * other Context gets a long toast with the message only, without the title.
 */
package com.evvitor.posmobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

suspend fun showAlertMessage(context:Context, title:String, message:String) {
    if (context is Activity) {
        if ( context.isFinishing() || context.isDestroyed ) {
            return
        } else {
            AlertDialog.Builder(context,AlertDialog.THEME_HOLO_DARK).setTitle(title)
                .setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).show()
        }
    } else {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
