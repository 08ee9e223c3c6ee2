// Stand-in for com.google.firebase.appindexing.Indexable (firebase-appindexing cannot be had
// here): a piece of app content (name, description, image, URL) handed to FirebaseAppIndex.
// The getters are the stand-in's own, so tests can read what was indexed.
package com.google.firebase.appindexing;

public interface Indexable {
    String getName();

    String getDescription();

    String getImage();

    String getUrl();

    class Builder {
        private String name;
        private String description;
        private String image;
        private String url;

        public Builder() {}

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setImage(String url) {
            this.image = url;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Indexable build() {
            final String n = name, d = description, i = image, u = url;
            return new Indexable() {
                @Override public String getName() { return n; }
                @Override public String getDescription() { return d; }
                @Override public String getImage() { return i; }
                @Override public String getUrl() { return u; }
                @Override public String toString() { return "Indexable(" + n + ", " + u + ")"; }
            };
        }
    }
}
