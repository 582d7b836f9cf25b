package apk

import com.briteto.p4bu.core.P4buApplication
import java.io.File

/** Where downloaded APKs are kept: one file per package in the app's "apk" folder. */
object ApkPaths {

    fun getApkPath(packageName: String): String {
        val context = P4buApplication.context
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "apk")
        dir.mkdirs()
        return File(dir, "$packageName.apk").absolutePath
    }
}
