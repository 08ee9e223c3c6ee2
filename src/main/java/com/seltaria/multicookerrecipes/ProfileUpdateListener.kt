/*
 * Completion listener for profile-change tasks that writes a debug log line when the task succeeds
 * and does nothing on failure.
 */
package com.seltaria.multicookerrecipes

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object ProfileUpdateListener : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        if (task.isSuccessful) {
            Log.d("", "User profile updated.")
        }
    }
}
