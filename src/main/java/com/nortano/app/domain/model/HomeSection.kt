/*
 * Defines the closed set of section shapes a home screen can hold, each an immutable data class
 * carrying its own items, categories, posts or matches. Since the interface is sealed, a `when`
 * over HomeSection can cover every case without an else branch.
 */
package com.nortano.app.domain.model

sealed interface HomeSection {

    data class Banner(val items: List<MediaItem>) : HomeSection

    data class MediaRow(val items: List<MediaItem>) : HomeSection

    data class CategoryRow(
        val id: String,
        val title: String,
        val categories: List<Category>,
    ) : HomeSection

    /**
     * Chips and chipItems default to empty, so a row can be built from id, title and items alone.
     */
    data class PosterRow(
        val id: String,
        val title: String?,
        val chips: List<String> = emptyList(),
        val chipItems: List<List<MediaItem>> = emptyList(),
        val items: List<MediaItem>,
    ) : HomeSection

    data class WideRow(
        val id: String,
        val title: String,
        val items: List<MediaItem>,
    ) : HomeSection

    data class PostRow(
        val id: String,
        val title: String?,
        val posts: List<SportPost>,
    ) : HomeSection

    data class SportRow(
        val id: String,
        val title: String?,
        val tiles: List<SportTile> = emptyList(),
        val matches: List<SportMatch>,
    ) : HomeSection

    /**
     * Promo carries no list at all, and imageUrl defaults to null.
     */
    data class Promo(
        val id: String,
        val title: String,
        val cta: String,
        val imageUrl: String? = null,
    ) : HomeSection
}
