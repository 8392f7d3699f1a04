/*
 * Offers a menu of other audio versions of the current title and switches playback to the chosen
 * one. bind attaches one instance per button, and that instance fetches the version list once
 * through ResourcePage. A click shows the menu, waiting up to OPTION_WAIT_MS if the fetch is still
 * running. Choosing a version creates a Switch, resolves its streams via StreamListLoader and
 * hands the picked stream to a SourceLoader carrying the Switch. begin, startPosition and
 * playAfterSwitch accept that state as an Object and act only on a Switch. PLAYING remembers, per
 * player, which version a switch installed.
 */
package com.sellania.mobile;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.nortano.app.ui.player.PlayerActivity;

import app.feed.StreamListLoader;
import app.feed.StreamSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import app.playback.SourceLoader;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class CinemaLanguages {
	private static final long OPTION_WAIT_MS = 2000L;
	private final PlayerActivity cinema;
	private final PlayerView screen;
	private final View button;
	private final String titleSubject;
	private final boolean canResolve;
	private List<ResourcePage.Version> versions = Collections.emptyList();
	private boolean loading;
	private boolean loaded;
	private boolean openWhenLoaded;
	private Switch pending;
	private CinemaLanguages(PlayerActivity cinema, PlayerView screen, View button) {
		this.cinema = cinema;
		this.screen = screen;
		this.button = button;
		titleSubject = cinema.getIntent().getStringExtra("subject_id");
		// Versions are resolved only for a subject that ResourcePage accepts and only when the
		// intent carries no uri extra.
		canResolve = ResourcePage.validSubject(titleSubject) && cinema.getIntent().getStringExtra("uri") == null;
		if (canResolve && screen.getPlayer() instanceof ExoPlayer) {
			// When this player was already switched for the same title, season and episode,
			// subjectId is restored from PLAYING, so the menu leaves out the version already
			// playing.
			PlayingVersion remembered = PLAYING.get((ExoPlayer) screen.getPlayer());
			if (remembered != null && titleSubject.equals(remembered.titleSubject)
					&& cinema.season == remembered.season && cinema.episode == remembered.episode) {
				cinema.subjectId = remembered.subject;
			}
		}
	}
	static void bind(PlayerActivity cinema, PlayerView screen, View button) {
		// The instance is stored on the button with the button's own id as the tag key, so a
		// second bind for the same button returns early.
		if (button.getTag(button.getId()) instanceof CinemaLanguages) return;
		CinemaLanguages languages = new CinemaLanguages(cinema, screen, button);
		button.setTag(button.getId(), languages);
		button.setContentDescription("Languages");
		button.setOnClickListener(__ -> languages.open());
		languages.fetch();
	}
	private void fetch() {
		// At most one fetch runs at a time, and a successful one is never repeated. A failed one
		// (found null) leaves loaded false, so the next open retries.
		if (!canResolve || loading || loaded) return;
		loading = true;
		ResourcePage.fetchVersions(button.getContext(), titleSubject, (found, ___) -> {
			loading = false;
			if (!alive()) return;
			if (found != null) {
				versions = found;
				loaded = true;
			}
			if (openWhenLoaded) {
				openWhenLoaded = false;
				// A menu requested during the fetch opens only if the button still has window
				// focus when the result arrives.
				if (button.hasWindowFocus()) showMenu();
			}
		});
	}
	private void open() {
		fetch();
		// When no fetch is running, because it is done, impossible or has just failed, the menu
		// opens at once.
		if (!loading) {
			showMenu();
			return;
		}
		// Taps during a fetch do not queue extra delayed openings.
		if (openWhenLoaded) return;
		openWhenLoaded = true;
		// After OPTION_WAIT_MS the menu opens anyway with whatever versions are loaded, possibly
		// none, unless the fetch callback has already cleared openWhenLoaded.
		button.postDelayed(() -> {
			if (!openWhenLoaded) return;
			openWhenLoaded = false;
			if (alive() && button.hasWindowFocus()) showMenu();
		}, OPTION_WAIT_MS);
	}
	private void showMenu() {
		ArrayList<TrackOptions.AudioVersion> items = new ArrayList<>();
		if (canResolve) {
			boolean current = false;
			for (ResourcePage.Version version : versions) {
				current |= titleSubject.equals(version.subject);
				addChoice(items, version);
			}
			// The title's own subject is added as Original audio only when the fetched list lacks
			// it and it is not already playing.
			if (!current && !Objects.equals(cinema.subjectId, titleSubject)) {
				addChoice(items, new ResourcePage.Version(titleSubject, "", "Original audio"));
			}
		}
		TrackOptions.openAudio(cinema, screen, button, items);
	}
	private void addChoice(List<TrackOptions.AudioVersion> items, ResourcePage.Version version) {
		// The version currently playing (cinema.subjectId) is never offered.
		if (!Objects.equals(cinema.subjectId, version.subject)) {
			items.add(new TrackOptions.AudioVersion(version.label, () -> switchTo(version)));
		}
	}
	private void switchTo(ResourcePage.Version version) {
		// Only one switch can be pending at a time; choices made while one is pending, or while
		// the activity is busy, are ignored.
		if (!alive() || cinema.busy || pending != null) return;
		if (!(screen.getPlayer() instanceof ExoPlayer)) {
			Bridge.message(cinema, "Wait for playback to load, then choose a language.");
			return;
		}
		Switch request = new Switch(this, version, (ExoPlayer) screen.getPlayer());
		pending = request;
		Bridge.message(cinema, "Loading " + version.label + " audio\u2026");
		resolve(cinema, version.subject, request.season, request.episode, found -> resolved(request, found));
		// Give up if no streams arrive in time.
		Api.MAIN.postDelayed(() -> {
			// The timeout fails only the request that is still pending, so a switch that already
			// finished or was dropped is left alone.
			if (pending == request) fail(request);
		}, 20_000L);
	}
	private void resolved(Switch request, List<StreamSource> streams) {
		// Stale results are dropped, and pending is cleared only if it still points at this
		// request. A result is stale if anything isCurrent checks has changed.
		if (!request.isCurrent()) {
			if (pending == request) pending = null;
			return;
		}
		if (streams.isEmpty()) {
			fail(request);
			return;
		}
		// Prefer the stream matching the height of the one currently playing.
		int wantedHeight = cinema.episodes != null && cinema.currentIndex >= 0
				&& cinema.currentIndex < cinema.episodes.size()
				? cinema.episodes.get(cinema.currentIndex).getHeight() : 0;
		// The first stream is the fallback. For example, a wanted height of 720 against heights
		// 1080 and 480 picks index 0. With no valid current episode, wantedHeight is 0.
		int index = 0;
		for (int i = 0; i < streams.size(); i++) {
			if (streams.get(i).getHeight() == wantedHeight) {
				index = i;
				break;
			}
		}
		request.streams = streams;
		request.index = index;
		SourceLoader loader = new SourceLoader(streams.get(index), cinema, request.player,
				0L);
		// The Switch rides along on the loader; it stays pending until begin, the timeout or an
		// empty result clears it.
		loader.setVtSourceSwitch(request);
		BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(cinema), EmptyCoroutineContext.INSTANCE,
				CoroutineStart.DEFAULT, (scope, continuation) -> loader.load(continuation));
	}
	private void fail(Switch request) {
		pending = null;
		// The message appears only if the same player is still on screen.
		if (alive() && request.player == screen.getPlayer()) {
			Bridge.message(cinema, request.version.label + " audio is unavailable for this video.");
		}
	}
	private boolean alive() {
		return !cinema.isFinishing() && !cinema.isDestroyed() && button.isAttachedToWindow();
	}
	private static void resolve(PlayerActivity cinema, String subject, int season, int episode,
			Consumer<List<StreamSource>> result) {
		Continuation<Object> callback = new Continuation<Object>() {
			@Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
			@Override public void resumeWith(Object value) {
				// Only StreamSource entries with a non-empty url are kept. Any other value,
				// including null, yields an empty list, which resolved treats as a failure.
				List<StreamSource> containedStreams = new ArrayList<>();
				if (value instanceof List) {
					for (Object candidate : (List<?>) value) {
						if (candidate instanceof StreamSource) {
							StreamSource stream = (StreamSource) candidate;
							if (stream.getUrl() != null && !stream.getUrl().isEmpty())
								containedStreams.add(stream);
						}
					}
				}
				// The result is always delivered on Api.MAIN, whichever thread resumed the
				// callback.
				Api.MAIN.post(() -> result.accept(containedStreams));
			}
		};
		try {
			Object suspended = BuildersKt.withContext(Dispatchers.getIO(),
					(scope, continuation) -> new StreamListLoader(season, episode,
							cinema.repository, subject).load(continuation), callback);
			// A value returned without suspending goes straight to the callback; otherwise the
			// callback is resumed later.
			if (suspended != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
				callback.resumeWith(suspended);
			}
		} catch (RuntimeException e) {
			// A RuntimeException while starting the load resolves with an empty list, which
			// becomes a failure.
			callback.resumeWith(null);
		}
	}
	public static boolean begin(Object state) {
		// Any state that is not a Switch returns true, so ordinary loads go ahead untouched.
		if (!(state instanceof Switch)) return true;
		Switch request = (Switch) state;
		CinemaLanguages languages = request.owner;
		// A Switch that is no longer current returns false and releases pending if it still holds
		// it.
		if (!request.isCurrent()) {
			if (languages.pending == request) languages.pending = null;
			return false;
		}
		// The position, clamped to at least 0, and getPlayWhenReady() are saved here; startPosition and
		// playAfterSwitch later hand them back.
		request.position = Math.max(0L, request.player.getCurrentPosition());
		request.play = request.player.getPlayWhenReady();
		TrackSelectionParameters.Builder builder = request.player.getTrackSelectionParameters().buildUpon();
		builder.clearOverridesOfType(1);
		builder.clearOverridesOfType(3);
		request.player.setTrackSelectionParameters(builder.build());
		// The activity's subject, stream list and index move to the new version, so later menus
		// and quality changes use it.
		languages.cinema.subjectId = request.version.subject;
		languages.cinema.episodes = request.streams;
		languages.cinema.currentIndex = request.index;
		TextView quality = languages.cinema.getQualityView();
		if (quality != null) {
			quality.setText(request.streams.get(request.index).getQualityLabel());
		}
		// Recorded per player so a fresh CinemaLanguages for the same title and episode can
		// restore subjectId.
		PLAYING.put(request.player, new PlayingVersion(languages.titleSubject,
				request.version.subject, request.season, request.episode));
		languages.pending = null;
		return true;
	}
	public static long startPosition(Object state, long fallback) {
		// Without a Switch the caller's fallback position is used unchanged.
		return state instanceof Switch ? ((Switch) state).position : fallback;
	}
	public static boolean playAfterSwitch(Object state) {
		// Playback resumes by default unless a Switch recorded that it was not playing.
		return !(state instanceof Switch) || ((Switch) state).play;
	}
	/**
	 * Keys are held weakly, so an entry disappears once its player is no longer reachable.
	 */
	private static final WeakHashMap<ExoPlayer, PlayingVersion> PLAYING =
			new WeakHashMap<>();
	private static final class PlayingVersion {
		final String titleSubject;
		final String subject;
		final int season;
		final int episode;
		PlayingVersion(String title, String subject, int season, int episode) {
			this.titleSubject = title;
			this.subject = subject;
			this.season = season;
			this.episode = episode;
		}
	}
	private static final class Switch {
		final CinemaLanguages owner;
		final ResourcePage.Version version;
		final ExoPlayer player;
		final String previousSubject;
		final int season;
		final int episode;
		List<StreamSource> streams;
		int index;
		long position;
		boolean play;
		Switch(CinemaLanguages owner, ResourcePage.Version version, ExoPlayer player) {
			this.owner = owner;
			this.version = version;
			this.player = player;
			previousSubject = owner.cinema.subjectId;
			season = owner.cinema.season;
			episode = owner.cinema.episode;
		}
		boolean isCurrent() {
			// A Switch is current only while it is still pending, the screen is alive and not
			// busy, and the same player is shown. The subject, season and episode must also match
			// those captured when the Switch was created.
			return owner.pending == this && owner.alive() && !owner.cinema.busy
					&& owner.screen.getPlayer() == player && Objects.equals(previousSubject, owner.cinema.subjectId)
					&& season == owner.cinema.season && episode == owner.cinema.episode;
		}
	}
}
