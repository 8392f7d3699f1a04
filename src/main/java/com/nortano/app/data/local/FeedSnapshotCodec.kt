/*
 * Converts home feed sections to and from a compact JSON snapshot made of FeedSnapshot Section,
 * Item and Cat records with short field names. writeSnapshot maps each section to a record tagged
 * with a kind string and writes the whole list through Gson. readSnapshot parses that list,
 * rebuilds each section from its tag and discards sections that come back empty. The two item
 * mappers copy field by field between MediaItem and Item, so a field added to one direction must
 * be added to the other.
 */
package com.nortano.app.data.local

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nortano.app.data.local.FeedSnapshot.Cat
import com.nortano.app.data.local.FeedSnapshot.Item
import com.nortano.app.data.local.FeedSnapshot.Section
import com.nortano.app.domain.model.Category
import com.nortano.app.domain.model.HomeSection
import com.nortano.app.domain.model.MediaItem
import java.io.File
import java.lang.reflect.Type

object FeedSnapshotCodec {
    val gson = Gson()
    /**
     * Captures the generic List<Section> type so Gson keeps the element type that erasure would
     * otherwise lose.
     */
    val sectionListType: Type = object : TypeToken<List<Section>>() {}.type

    fun readSnapshot(file: File): List<HomeSection> {
        // A missing file reads as no sections, and a file holding JSON null also gives an empty
        // list through orEmpty.
        if (!file.exists()) return emptyList()
        val json = file.readText()
        // A section with an unknown tag or an absent items list maps to null and is dropped by
        // mapNotNull. The filter then removes rows left with no items and promos whose title is
        // blank.
        return gson.fromJson<List<Section>>(json, sectionListType).orEmpty()
            .mapNotNull { section ->
                when (section.k) {
                    "banner" -> section.items?.map { it.toMediaItem() }?.let { HomeSection.Banner(it) }
                    "media" -> section.items?.map { it.toMediaItem() }?.let { HomeSection.MediaRow(it) }
                    "poster" -> section.items?.map { it.toMediaItem() }?.let {
                        // Poster rows keep a null title as it is, while wide, category and promo
                        // rows turn a missing id or title into an empty string.
                        HomeSection.PosterRow(
                            id = section.id.orEmpty(),
                            title = section.title,
                            chips = section.chips.orEmpty(),
                            items = it
                        )
                    }
                    "wide" -> section.items?.map { it.toMediaItem() }?.let {
                        HomeSection.WideRow(section.id.orEmpty(), section.title.orEmpty(), it)
                    }
                    "category" -> section.cats
                        ?.map { Category(it.n, it.s, it.i) }
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { HomeSection.CategoryRow(section.id.orEmpty(), section.title.orEmpty(), it) }
                    "promo" -> HomeSection.Promo(
                        id = section.id.orEmpty(),
                        title = section.title.orEmpty(),
                        cta = section.cta.orEmpty(),
                        imageUrl = section.image
                    )
                    else -> null
                }
            }
            .filter { section ->
                when (section) {
                    is HomeSection.Banner -> section.items.isNotEmpty()
                    is HomeSection.MediaRow -> section.items.isNotEmpty()
                    is HomeSection.WideRow -> section.items.isNotEmpty()
                    is HomeSection.PosterRow -> section.items.isNotEmpty()
                    is HomeSection.CategoryRow -> section.categories.isNotEmpty()
                    is HomeSection.Promo -> section.title.isNotBlank()
                    is HomeSection.SportRow -> section.matches.isNotEmpty()
                    is HomeSection.PostRow -> section.posts.isNotEmpty()
                }
            }
    }

    fun writeSnapshot(file: File, sections: List<HomeSection>) {
        // Sport and post rows have no snapshot form and are left out, so a reloaded snapshot never
        // contains them.
        val payload = sections.mapNotNull { section ->
            when (section) {
                is HomeSection.Banner -> Section(
                    k = "banner",
                    items = section.items.map { it.toSnapshotItem() }
                )
                is HomeSection.MediaRow -> Section(
                    k = "media",
                    items = section.items.map { it.toSnapshotItem() }
                )
                is HomeSection.WideRow -> Section(
                    k = "wide",
                    id = section.id,
                    title = section.title,
                    items = section.items.map { it.toSnapshotItem() }
                )
                is HomeSection.PosterRow -> Section(
                    k = "poster",
                    id = section.id,
                    title = section.title,
                    chips = section.chips,
                    items = section.items.map { it.toSnapshotItem() }
                )
                is HomeSection.CategoryRow -> Section(
                    k = "category",
                    id = section.id,
                    title = section.title,
                    cats = section.categories.map { Cat(it.name, it.seed, it.imageUrl) }
                )
                is HomeSection.Promo -> Section(
                    k = "promo",
                    id = section.id,
                    title = section.title,
                    cta = section.cta,
                    image = section.imageUrl
                )
                is HomeSection.SportRow -> null
                is HomeSection.PostRow -> null
            }
        }
        // Replaces the whole file each time; passing sectionListType makes Gson serialize by the
        // declared Section type.
        file.writeText(gson.toJson(payload, sectionListType))
    }

    /**
     * Absent genres become an empty list, and every other field is copied unchanged.
     */
    fun Item.toMediaItem(): MediaItem = MediaItem(
        id = id,
        title = t,
        type = ty,
        year = y,
        rating = r,
        genres = g.orEmpty(),
        posterUrl = p,
        backdropUrl = b,
        blurHash = bh,
        episodeCount = ec,
        season = se,
        language = l,
        description = d,
        country = c,
        duration = du
    )

    /**
     * Empty genres are stored as null, the reverse of toMediaItem, so a round trip gives an empty
     * list either way.
     */
    fun MediaItem.toSnapshotItem(): Item = Item(
        id = id,
        t = title,
        ty = type,
        y = year,
        r = rating,
        g = genres.ifEmpty { null },
        p = posterUrl,
        b = backdropUrl,
        bh = blurHash,
        ec = episodeCount,
        se = season,
        l = language,
        d = description,
        c = country,
        du = duration
    )
}
