// Stand-in for com.google.firebase.storage.StorageReference (firebase-storage cannot be had here):
// a path in the in-process store of the stand-in FirebaseStorage. Uploads finish at once; the
// download URL is "http://localhost/<path>", which names the object but serves nothing. Results
// are real, already finished play-services Tasks.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** pathString may hold several segments ("NewRecipes/Image"). */
    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String s : pathString.split("/")) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return new StorageReference(storage, sb.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        synchronized (storage) {
            storage.objects.put(path, bytes.clone());
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    public UploadTask putStream(InputStream stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            try {
                for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
        return putBytes(out.toByteArray());
    }

    public UploadTask putStream(InputStream stream, StorageMetadata metadata) {
        return putStream(stream);
    }

    public Task<Uri> getDownloadUrl() {
        synchronized (storage) {
            if (!storage.objects.containsKey(path)) return notFound();
        }
        return Tasks.forResult(Uri.parse("http://localhost/" + Uri.encode(path, "/")));
    }

    /** The stored bytes; fails if there are none or they are more than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes;
        synchronized (storage) {
            bytes = storage.objects.get(path);
        }
        if (bytes == null) return notFound();
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new IndexOutOfBoundsException(
                    "the maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(bytes.clone());
    }

    private static <T> Task<T> notFound() {
        return Tasks.forException(new Exception("Object does not exist at location."));
    }
}
