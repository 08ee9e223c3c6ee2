/*
 * Completion listener that ignores the finished task, for calls whose result needs no handling.
 */
package com.seltaria.multicookerrecipes

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object EmptyCompleteListener : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {}
}
