/*
 * Pairs a file URI with a flag saying whether the operation recurses.
 */
package file.options

import filesystem.FileUri

data class SingleUriWithRecursiveOptions(
    val uri: FileUri,
    val recursive: Boolean
)
