/*
 * Holds a shared file's name, URL and size as one value.
 */
package transfer2

data class SharedFile(val name: String, val url: String, val size: kotlin.Long)
