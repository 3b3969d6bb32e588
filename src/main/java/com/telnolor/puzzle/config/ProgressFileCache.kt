/*
 * Lists the files in the app's progress directory into a public list ordered newest first. The
 * directory path is fixed when the object is first touched, so appContext must already be set by
 * then.
 */
package com.telnolor.puzzle.config

import com.blankj.utilcode.util.FileUtils
import com.telnolor.puzzle.TelnolorApplication
import java.io.File
import java.util.Collections

object ProgressFileCache {
    private val progressDir =
        TelnolorApplication.appContext.filesDir.toString() + File.separator + "progress"
    val files = arrayListOf<File>()

    // reloads the saved progress files, newest first
    fun refreshFiles() {
        files.clear()
        if (FileUtils.isFileExists(progressDir)) {
            files.addAll(FileUtils.listFilesInDir(progressDir))
        }
        if (files.size > 1) {
            Collections.sort(files, LastModifiedComparator)
        }
        // The sort is ascending by last-modified time, so reversing puts the newest file at index
        // 0.
        files.reverse()
    }

    private object LastModifiedComparator : java.util.Comparator<File> {
        override fun compare(o1: File, o2: File): Int = compareValues(o1.lastModified(), o2.lastModified())

    }

}
