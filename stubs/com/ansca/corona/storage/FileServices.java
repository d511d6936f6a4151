/*
 * Stand-in for the Corona engine's com.ansca.corona.storage.FileServices: a file's mime type from its
 * extension.
 */
package com.ansca.corona.storage;

import android.content.Context;
import android.net.Uri;

import java.net.URLConnection;

public class FileServices {
    public FileServices(Context context) {
    }

    /** Null when the extension is unknown. */
    public String getMimeTypeFrom(Uri uri) {
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }
}
