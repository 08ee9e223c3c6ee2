/*
 * Logs which rate-prompt button was pressed, at debug level, tagged with HomeActivity's class
 * name.
 */
package com.seltaria.multicookerrecipes

import android.util.Log
import hotchemi.android.rate.OnClickButtonListener

internal object RateLogger: OnClickButtonListener {
    override fun onClickButton(which: Int) {
        Log.d(HomeActivity::class.java.name, which.toString())
    }
}
