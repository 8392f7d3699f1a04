/*
 * Callback taking a row position or id.
 */
package callbacks

typealias FolderCallback = (Int) -> Any?
