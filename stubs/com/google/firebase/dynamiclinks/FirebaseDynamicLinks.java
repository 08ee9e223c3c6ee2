// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (the shortening server of
// firebase-dynamic-links cannot be had here): hands out stand-in DynamicLink builders, which build
// long links from their parts and shorten them locally.
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {}

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
