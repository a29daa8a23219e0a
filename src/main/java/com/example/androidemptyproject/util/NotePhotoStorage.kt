/*
 * Copies picked content into a private files subfolder and deletes such copies by path.
 */
package com.example.androidemptyproject.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** 将 Uri 指向的内容复制到应用私有目录，返回文件路径；出错时返回 null。 */
object NotePhotoStorage {

    private const val DIR = "mikan_note_photos"

    fun persistFromUri(context: Context, uri: Uri): String? {
        // Any exception during directory creation or copying turns into a null result.
        return runCatching {
            val dir = File(context.filesDir, DIR).apply { mkdirs() }
            // Names come from the current millisecond, so two copies made in the same millisecond
            // share one file.
            val out = File(dir, "note_${System.currentTimeMillis()}.jpg")
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(out).use { output ->
                    input.copyTo(output)
                }
            }
            out.absolutePath
        }.getOrNull()
    }

    fun delete(path: String?) {
        if (path.isNullOrBlank()) return
        // Null or blank paths are skipped, and the delete result and any exception are discarded.
        runCatching { File(path).delete() }
    }
}
