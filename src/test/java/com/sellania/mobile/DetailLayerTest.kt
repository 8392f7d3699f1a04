/*
 * Drives the title page of a Robolectric MainActivity against the StubBackend rule. Each test
 * navigates to the detail destination, then polls with backend.until until the fragment's binding,
 * its views and the server's served-request log reach the expected state. It covers the language
 * picker that opens another title's page, the loading overlay around the inline player and the
 * no-file state. The last test checks the subject-id rule that ResourcePage applies before asking
 * for versions.
 */
package com.sellania.mobile

import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.navigation.fragment.NavHostFragment
import com.nortano.app.MainActivity
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.detail.DetailFragment
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import detail.DetailArgsBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The com.sellania.mobile layer on the title page (Bridge.detail from DetailFragment) against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DetailLayerTest {
    @get:Rule val backend = StubBackend()
    /**
     * This is the key the server records for the versions lookup. Tests only check that it is in
     * backend.server.served, not how often it was called.
     */
    private val versions = "GET /api/v1/onstream-client/media-resources"

    private fun open(item: MediaItem): Pair<MainActivity, DetailFragment> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (a.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController.navigate(R.id.detail, DetailArgsBuilder.argsFor(item))
        return a to detail(a, item.id)
    }

    private fun detail(a: MainActivity, id: String): DetailFragment {
        var f: DetailFragment? = null
        // Polls until the nav host's child fragments hold a DetailFragment for this exact id with
        // a non-null binding. Matching by id keeps the lookup from returning the page of another
        // title, such as the first title after a dub was picked.
        backend.until("detail $id") { f = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.filterIsInstance<DetailFragment>().firstOrNull { it.mediaItem.id == id }; f?.binding != null }
        return f!!
    }

    @Test
    fun theLanguagesButtonOpensAnotherAudioVersionAndSubtitlesOpenThePicker() {
        val (a, f) = open(MediaItem("1001", "Iron Harbor", "Movie", language = "Original"))
        val audio = f.requireView().findViewById<TextView>(R.id.vtResourceAudio)!!
        // Waits for all three conditions at once: the versions request was served, the audio
        // button carries the loaded label, and it is on screen. The clicks below then act on the
        // loaded state, not on a placeholder.
        backend.until("versions") { versions in backend.server.served && audio.text.toString() == "Languages · English" && audio.isShown }
        f.requireView().findViewById<View>(R.id.vtResourceSubtitles)!!.performClick()
        assertEquals("Subtitles", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        audio.performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // The picker lists Automatic first and then the other versions. Clicking index 1 picks
        // Hindi, and the page that opens is the one for id 1003.
        assertEquals(listOf("Automatic", "Hindi"), (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() })
        shadowOf(picker).clickOnItem(1)
        val dub = detail(a, "1003")
        assertEquals("Hindi" to "Iron Harbor", dub.mediaItem.language to dub.mediaItem.title)
    }

    @Test
    fun theLoadingOverlayShowsUntilTheInlinePlayerIsReady() {
        val (_, f) = open(MediaItem("1002", "Lagos After Dark", "Movie"))
        val overlay = f.requireView().findViewById<View>(R.id.vtLoadOverlay)!!
        backend.until("overlay shown") { overlay.visibility == View.VISIBLE }
        backend.until("player") { f.mediaPlayer != null }
        // The player is paused before the wait, yet the wait still expects STATE_READY with the
        // overlay GONE. So reaching readiness, not playing, is what the overlay is tied to.
        f.mediaPlayer!!.pause()
        backend.until("ready and overlay hidden") { f.mediaPlayer!!.playbackState == Player.STATE_READY && overlay.visibility == View.GONE }
    }

    @Test
    fun aTitleWithoutFilesShowsTheNoFileStateWithoutOverlayAndLabelsItsOwnLanguage() {
        // Title 1099 has no files on the backend, so this checks the no-source view. The overlay
        // must still end GONE, versions are still requested, and the label is built from the
        // item's own code pt_BR.
        val (_, f) = open(MediaItem("1099", "Lost Reel", "Movie", language = "pt_BR"))
        val v = f.requireView()
        backend.until("no file") { v.findViewById<View>(R.id.vtResourceStatus)!!.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, f.binding!!.noSource.visibility)
        backend.until("overlay hidden, versions asked") { v.findViewById<View>(R.id.vtLoadOverlay)!!.visibility == View.GONE && versions in backend.server.served }
        assertEquals("Languages · Portuguese (Brazil)", v.findViewById<TextView>(R.id.vtResourceAudio)!!.text.toString())
    }

    @Test
    fun onlyPlainSubjectIdsOfAtMost160CharactersAreAskedForVersions() = with(ResourcePage) {
        // validSubject accepts letters, digits, underscore and hyphen, as in "1001_dub-FR", up to
        // exactly 160 characters.
        assertTrue("1001_dub-FR".validSubject())
        assertTrue("x".repeat(160).validSubject())
        // Each rejected value is also passed as the assertion message. The rejected values are
        // null, empty, one with a space, one with slashes and dots, and one of 161 characters.
        listOf(null, "", "10 01", "1001/../x", "x".repeat(161)).forEach { assertFalse(it, it.validSubject()) }
    }
}
