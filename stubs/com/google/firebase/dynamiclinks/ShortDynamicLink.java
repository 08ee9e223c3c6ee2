// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (the shortening server of
// firebase-dynamic-links cannot be had here): the short link made locally by
// DynamicLink.Builder.buildShortDynamicLink().
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
