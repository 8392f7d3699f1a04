/*
 * Callback for an episode tile tap or its download button.
 */
package app.downloads

typealias EpisodeTileCallback = (EpisodeTile) -> Any?
