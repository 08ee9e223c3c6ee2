// Stand-in for com.google.firebase.storage.StorageMetadata (firebase-storage cannot be had here):
// the content type given with an upload. The stand-in store keeps only the bytes.
package com.google.firebase.storage;

public class StorageMetadata {
    final String contentType;

    private StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    public static class Builder {
        private String contentType;

        public Builder() {}

        public String getContentType() {
            return contentType;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType);
        }
    }
}
