package app.storage

import android.content.Context
import android.os.Build

import java.io.File

// Helper object for storage directories operations
object StorageDirs {

    /**
     * Get storage directory for the app
     */
    @JvmStatic
    fun getStorageDir(context: Context): File {
        // noBackupFilesDir exists only from API 21, so older releases fall back to the ordinary
        // filesDir.
        return if (isLollipopOrLater()) {
            context.noBackupFilesDir
        } else {
            context.filesDir
        }
    }

    /**
     * Check if device is running Android Lollipop or later
     */
    @JvmStatic
    fun isLollipopOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }
}
