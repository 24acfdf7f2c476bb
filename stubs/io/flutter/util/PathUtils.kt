// Stand-in for Flutter's embedding (io.flutter.util.PathUtils), which no registry here serves:
// only the member the app calls.
package io.flutter.util

import android.content.Context

object PathUtils {
    /** The app's private directory for Flutter's data, where the Dart side writes its files. */
    @JvmStatic
    fun getDataDirectory(context: Context): String {
        return context.getDir("flutter", Context.MODE_PRIVATE).path
    }
}
