/*
 * Chains a Firebase Storage upload to a download-URL request for the same reference. A failed
 * upload rethrows its exception, which fails the chained task; otherwise the returned task yields
 * the uploaded file's URL.
 */
package com.seltaria.multicookerrecipes

import android.net.Uri

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

internal class UploadUrlContinuation
(private val storageRef: StorageReference) :
    Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
    override fun then(task: Task<UploadTask.TaskSnapshot>): Task<Uri> {
        if (!task.isSuccessful) throw task.exception!!
        return storageRef.downloadUrl
    }
}
