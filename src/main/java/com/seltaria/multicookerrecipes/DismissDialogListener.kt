/*
 * Dismisses the given dialog on click; the password dialog's cancel button uses it.
 */
package com.seltaria.multicookerrecipes

import android.app.Dialog
import android.view.View

internal class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
