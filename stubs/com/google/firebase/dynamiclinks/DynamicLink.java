// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (the shortening server of
// firebase-dynamic-links cannot be had here). The long link is built from its parts:
// <domainUriPrefix>/?link=<encoded link>&apn=<package>&amv=<minimum version>. The short link is
// <domain prefix>/<code>, the code being base 36 of a 64-bit FNV-1a hash of the long link, so
// the same long link always gives the same short one. It comes as a real, already finished
// play-services Task.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * buildShortDynamicLink hashes the setLongLink value if one was given, else the link that
 * buildDynamicLink assembles from the other setters. The real client sends the request to the
 * shortening server and finishes its Task later. Here the Task is already finished when it is
 * returned, and it fails only when neither a domain prefix nor a long link was set.
 */
public class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class AndroidParameters {
        final String packageName;
        final int minimumVersion;

        private AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private Uri longLink;

        Builder() {}

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        /** "https://example.page.link"; a prefix given without a scheme gets "https://". */
        public Builder setDomainUriPrefix(String domainUriPrefix) {
            String prefix = domainUriPrefix.contains("://") ? domainUriPrefix : "https://" + domainUriPrefix;
            while (prefix.endsWith("/")) prefix = prefix.substring(0, prefix.length() - 1);
            this.domainUriPrefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null) {
                throw new IllegalArgumentException("FDL domain is missing. Set with setDomainUriPrefix().");
            }
            StringBuilder sb = new StringBuilder(domainUriPrefix).append("/?");
            if (link != null) sb.append("link=").append(Uri.encode(link.toString()));
            if (androidParameters != null) {
                if (link != null) sb.append('&');
                sb.append("apn=").append(Uri.encode(androidParameters.packageName));
                if (androidParameters.minimumVersion != 0) {
                    sb.append("&amv=").append(androidParameters.minimumVersion);
                }
            }
            return new DynamicLink(Uri.parse(sb.toString()));
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            String longText;
            String prefix;
            try {
                longText = (longLink != null ? longLink : buildDynamicLink().getUri()).toString();
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
            int query = longText.indexOf("/?");
            if (domainUriPrefix != null) {
                prefix = domainUriPrefix;
            } else if (query >= 0) {
                prefix = longText.substring(0, query);
            } else {
                Uri parsed = Uri.parse(longText);
                prefix = parsed.getScheme() + "://" + parsed.getAuthority();
            }
            long hash = 0xcbf29ce484222325L;
            for (int i = 0; i < longText.length(); i++) {
                hash ^= longText.charAt(i);
                hash *= 0x100000001b3L;
            }
            // hash >>> 1 clears the sign bit, so the base-36 code never starts with a minus sign.
            Uri shortLink = Uri.parse(prefix + "/" + Long.toString(hash >>> 1, 36));
            ShortDynamicLink result = () -> shortLink;
            return Tasks.forResult(result);
        }
    }
}
