/*
 * Wraps a File: the path comes from file.path, and name is fixed when the item is built.
 */
package com.branotro.ilightsinv2.filepicker.model

import com.branotro.ilightsinv2.filepicker.ListItem
import java.io.File

/** A folder entry; a folder's name ends in "/". */
class FileItem(val file: File) : ListItem(file.path) {
    val name: String = if (file.isDirectory) file.name + "/" else file.name
}
