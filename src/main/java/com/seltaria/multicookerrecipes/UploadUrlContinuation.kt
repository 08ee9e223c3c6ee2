package com.seltaria.multicookerrecipes

import android.net.Uri

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.k0

/**
 * Turns a finished upload into its download URL, passing upload failures through.
 */
internal class UploadUrlContinuation
(private val storageRef: StorageReference) :
    Continuation<k0.b_2, Task<Uri>> {
    override fun then(task: Task<k0.b_2>): Task<Uri> {
        if (!task.isSuccessful) throw task.exception!!
        return storageRef.downloadUrl
    }
}
