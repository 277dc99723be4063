package com.facebook.storage.common.canonical

import java.io.File

object CanonicalPath {
    /**
     * The canonical path of the file: absolute, with "." and ".." and symbolic links resolved.
     */
    @JvmStatic
    fun getPath(file: File): String = file.canonicalPath
}
