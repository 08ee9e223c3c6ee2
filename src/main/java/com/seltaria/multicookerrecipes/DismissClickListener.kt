/*
 * Click handler that dismisses the dialog it was given, whichever view is clicked.
 */
package com.seltaria.multicookerrecipes

import android.app.Dialog
import android.view.View

internal class DismissClickListener(val dialog: Dialog): View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
