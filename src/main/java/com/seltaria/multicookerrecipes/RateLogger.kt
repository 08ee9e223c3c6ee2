package com.seltaria.multicookerrecipes

import android.util.Log

internal object RateLogger: e.a.a.e_2 {
    override fun a(which: Int) {
        Log.d(HomeActivity::class.java.name, which.toString())
    }
}
