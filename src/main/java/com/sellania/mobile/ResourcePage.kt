/*
 * Binds a title page's audio-language button and subtitle button to the inline player, and fetches
 * the other audio versions of the shown item at most once per button. bind stores a State in the
 * button's tag, labels the button from the item's language, wires both click handlers and starts
 * fetch. fetchVersions calls the session API, audioVersions filters the JSON, and the callback
 * relabels the button. A tap shows the versions at once, or, while a request is pending, sets a
 * flag so the list opens when the response arrives. Picking a version navigates to a copy of the
 * item carrying that version's subject and language.
 */
package com.sellania.mobile

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.navigation.fragment.NavHostFragment
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.detail.DetailFragment
import java.util.Locale
import org.json.JSONArray

/** Language selector and subtitle controls on title pages. */
object ResourcePage {
  private class State(
    val owner: DetailFragment,
    val player: PlayerView,
    val button: TextView,
  ) {
    private val item = owner.mediaItem
    private var versions: List<Version> = emptyList()
    private var loaded = false
    private var loading = false
    private var openWhenLoaded = false

    fun fetch() {
      // A successful fetch sets loaded and stops all later fetches. A failed fetch leaves loaded
      // false, so the next open() tries again.
      if (loading || loaded) return
      val subject = item.id
      // An id that is null, longer than 160 characters or has characters outside letters, digits,
      // underscore and hyphen makes no request. open() then shows the list at once with the
      // versions it already holds.
      if (!subject.validSubject()) return
      loading = true
      fetchVersions(button.context, subject) { fetched, _ ->
        loading = false
        if (fetched != null) {
          versions = fetched
          loaded = true
        }
        // The button is relabelled even when the fetch fails. The label prefers the fetched entry
        // whose subject equals the current item's id and falls back to item.language.
        button.text =
          audioLabel(
            versions.firstOrNull { it.subject == subject }?.label ?: item.language
          )
        if (openWhenLoaded) {
          openWhenLoaded = false
          // The deferred list opens only if the button is still shown and its window has focus.
          // This keeps a late response from opening a list over a page the user has left.
          if (button.isShown && button.hasWindowFocus()) showLanguages()
        }
      }
    }

    fun open() {
      if (!loaded) fetch()
      if (loading) {
        // The language list is shown once the pending request completes.
        openWhenLoaded = true
        button.text = "Loading languages…"
      } else {
        showLanguages()
      }
    }

    private fun showLanguages() {
      val context = button.context
      TrackOptions.openAudio(
        context,
        player,
        button,
        versions.filterNot { it.subject == item.id }.map { version ->
          TrackOptions.AudioVersion(version.label) {
            try {
              navigate(owner, item, version, context)
            } catch (e: RuntimeException) {
              Bridge.message(context, "This audio version could not be opened.")
            }
          }
        },
      )
    }
  }

  @JvmStatic
  fun bind(fragmentObject: Any?, root: View) {
    val fragment = fragmentObject as? DetailFragment ?: return
    TvEdition.detail(root)
    val button = PlayerInteraction.find(root, "vtResourceAudio")
    val playerView = PlayerInteraction.find(root, "inlinePlayer")
    // The State in the tag makes a second bind on the same button return early. The button
    // therefore never gets a second listener or fetch.
    if (button !is TextView || playerView !is PlayerView || button.tag is State) return
    val state = State(fragment, playerView, button).also { button.tag = it }
    button.text = audioLabel(fragment.mediaItem.language)
    button.setOnClickListener { state.open() }
    PlayerInteraction.find(root, "vtResourceSubtitles")?.setOnClickListener {
      TrackOptions.openSubtitles(it.context, playerView, it)
    }
    state.fetch()
  }

  @JvmStatic
  fun fileState(container: View, visible: Boolean) {
    val status = PlayerInteraction.find(container, "vtResourceStatus")
    if (status is TextView) status.visibility = if (visible) View.VISIBLE else View.GONE
  }

  private fun audioLabel(language: String?): String {
    if (language == null || language.trim().isEmpty()) return "Languages"
    var label = language.trim()
    // For example, "pt_BR" matches the pattern, becomes "pt-BR" and is replaced by its display
    // name in the default locale. A free-text value such as "Original" is kept as it is.
    if (label.matches(Regex("[A-Za-z]{2,3}(?:[-_][A-Za-z]{2,4})?"))) {
      val displayName = Locale.forLanguageTag(label.replace('_', '-')).displayName
      if (displayName.isNotEmpty()) label = displayName
    }
    return "Languages · $label"
  }

  class Version(@JvmField val subject: String, @JvmField val language: String, @JvmField val label: String)

  @JvmStatic fun String?.validSubject() = this?.matches(Regex("[A-Za-z0-9_-]{1,160}")) == true

  @JvmStatic
  fun fetchVersions(
    context: Context,
    subject: String,
    result: VersionsResult,
  ) {
    val api = Api.get(context)
    val key = api.sessionKey()
    api.read(
      {
        if (key.isEmpty()) api.registerGuest()
        api.callWithSession(key, "/onstream-client/media-resources?subjectId=${Uri.encode(subject)}", null)
      }
    ) { response, error ->
      if (response == null || key != api.sessionKey() || subject != response.optString("subjectId")) {
        result.show(null, error)
      } else {
        result.show(audioVersions(response.optJSONArray("audioVersions")), null)
      }
    }
  }

  private fun audioVersions(array: JSONArray?): List<Version> = buildList {
    val seen = HashSet<String>()
    // At most 30 entries are read. A missing array yields an empty list.
    for (i in 0 until minOf(array?.length() ?: 0, 30)) {
      val entry = array?.optJSONObject(i) ?: continue
      val subject = entry.optString("subjectId")
      val label = entry.optString("label").trim()
      // seen.add returns false for a repeated subject, so only the first entry per subject is
      // kept. Entries with an invalid subject or a blank label are skipped.
      if (subject.validSubject() && label.isNotEmpty() && seen.add(subject)) {
        add(Version(subject, entry.optString("language"), label))
      }
    }
  }

  private fun navigate(fragment: DetailFragment, item: MediaItem, version: Version, context: Context) {
    // copy keeps every other field of the item and only swaps the id and language.
    val selected = item.copy(id = version.subject, language = version.language)
    val arguments = Bundle().apply { putSerializable("media", selected) }
    // getIdentifier returns 0 when no resource has that name, and error() turns that into an
    // exception for the caller.
    val identifier = context.resources.getIdentifier("detail", "id", context.packageName)
    if (identifier == 0) error("The title page is unavailable.")
    NavHostFragment.findNavController(fragment).navigate(identifier, arguments, null)
  }

  fun interface VersionsResult {
    fun show(versions: List<Version>?, error: String?)
  }
}
