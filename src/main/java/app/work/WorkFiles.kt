/*
 * Places each work's file at filesDir/work/<name>, creating the work directory the first time it
 * is needed.
 */
package app.work

import android.content.Context
import java.io.File

/**
 * The name is used as the file name as it stands.
 */
fun Work.getWorkFile(context: Context): File {
    return File(getWorkDir(context), name)
}

/**
 * 存放作品相关的文件
 */
fun getWorkDir(context: Context): File {
    val dir = File(context.filesDir, "work")
    if (!dir.exists()) {
        dir.mkdir()
    }
    return dir
}
