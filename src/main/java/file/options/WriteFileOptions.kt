/*
 * Pairs the target file URI with the write options used for it.
 */
package file.options

import filesystem.FileUri
import filesystem.WriteOptions

data class WriteFileOptions(
    val uri: FileUri,
    val options: WriteOptions
)
