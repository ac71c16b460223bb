/*
 * Deletes legacy photo files from the profile-photos folder and reports whether cleanup fully
 * succeeded.
 */
package com.cynovex.hxtalk.demo

import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.jvm.Throws

object LegacyProfilePhotos {
    @Throws(IOException::class)
    fun remove(filesDirectory: File): Boolean {
        val directory = File(filesDirectory, "profile-photos")
        if (!directory.exists()) return true
        // Refuses a symlinked folder, or one that is not directly inside filesDirectory once paths
        // are resolved.
        if (Files.isSymbolicLink(directory.toPath()) || directory.canonicalFile.parentFile != filesDirectory.canonicalFile) return false
        val children = directory.listFiles() ?: return false
        // Only names of 64 hex digits plus .jpg, optionally with .bak or .new, are deleted. Other
        // files remain and keep the folder.
        val pattern = Regex("[a-f0-9]{64}\\.jpg(?:\\.bak|\\.new)?")
        var complete = true
        for (child in children) {
            if (child.name.matches(pattern) && (Files.isSymbolicLink(child.toPath()) || !child.isFile || !child.delete())) {
                complete = false
            }
        }
        // The folder is removed only when it is empty, and a failed listing is not counted as
        // failure.
        if (directory.listFiles()?.isEmpty() == true && !directory.delete()) {
            complete = false
        }
        return complete
    }
}
