/*
 * Describes the stored feed's JSON shape as nested data classes: a list of sections, each with
 * optional lists of items and categories. A Gson TypeToken holds the generic List<Section> type,
 * which a plain class literal cannot express.
 */
package com.nortano.app.data.local

import com.google.gson.reflect.TypeToken

class FeedSnapshot {

    // Short property names are the serialized keys of the stored feed.
    data class Cat(
        val n: String = "",
        val s: String = "",
        val i: String? = null,
    )

    /**
     * Every parameter has a default, so Kotlin also generates a no-argument constructor, and keys
     * missing from the stored feed keep these values.
     */
    data class Item(
        val id: String = "",
        val t: String = "",
        val ty: String = "",
        val y: Int? = null,
        val r: Double? = null,
        val g: List<String>? = null,
        val p: String? = null,
        val b: String? = null,
        val bh: String? = null,
        val ec: Int? = null,
        val se: Int? = null,
        val l: String? = null,
        val d: String? = null,
        val c: String? = null,
        val du: String? = null,
    )

    /**
     * Only k has no default, so every section entry is expected to carry it.
     */
    data class Section(
        val k: String,
        val id: String? = null,
        val title: String? = null,
        val chips: List<String>? = null,
        val cta: String? = null,
        val image: String? = null,
        val items: List<Item>? = null,
        val cats: List<Cat>? = null,
    )

    // Gson type of the stored list of sections
    private val type = object : TypeToken<List<Section>>() {}.type
}
