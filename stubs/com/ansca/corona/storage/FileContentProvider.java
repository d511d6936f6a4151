/*
 * Stand-in for the Corona engine's com.ansca.corona.storage.FileContentProvider: the content uri under
 * which the app shares one of its files.
 */
package com.ansca.corona.storage;

import android.content.Context;
import android.net.Uri;

public class FileContentProvider {
    public static Uri createContentUriForFile(Context context, String filePath) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files")
                .path(filePath).build();
    }
}
