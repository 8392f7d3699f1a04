/*
 * Fetches per-account ad placement settings, keeps them briefly in memory and as a small offline
 * subset on disk, and binds banner panels to screen slots that refresh while visible. request() is
 * the central path: with no internet it answers from the offline copy, it reuses a result the same
 * session fetched within REFRESH_MS, it joins a pending fetch for the same session, or it starts a
 * fetch on one background thread and delivers the result on Api.MAIN. Settings for premium ad-free
 * accounts are rewritten to ads-off before any listener sees them. BannerBinding follows view
 * attach, focus and layout events, and uses a generation counter so late responses are dropped.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Owns cross-surface ad placement orchestration. */
public final class AdPlacements {
  /**
   * Banner refresh cadence, and also how long a fetched result in current is reused by request().
   */
  private static final long REFRESH_MS = 25_000L;
  /**
   * Given to the panel as its load-failure retry; BANNER_HANDOFF_RETRY_MS is used instead when
   * panel.apply returns false.
   */
  private static final long BANNER_LOAD_RETRY_MS = 45_000L;
  private static final long BANNER_HANDOFF_RETRY_MS = 1_000L;
  /**
   * One worker thread, so fetches run one after another; each result is posted to Api.MAIN before
   * shared state is written.
   */
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

  private AdPlacements() {}

  /** Keeps one cached ad identity per signed-in user without storing the raw key. */
  static String scope(Api api) {
    try {
      // Hashing install id and session key gives an owner marker that changes when either changes,
      // while neither value is written to preferences.
      byte[] digest =
          MessageDigest.getInstance("SHA-256")
              .digest((api.installId + "|" + api.sessionKey()).getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      for (byte part : digest) {
        // Each byte becomes two lowercase hex digits, high nibble first; for example 0xA3 gives
        // "a3", so the 32-byte digest gives 64 characters.
        result.append(Character.forDigit((part >>> 4) & 0xF, 16)).append(Character.forDigit(part & 0xF, 16));
      }
      return result.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  /** Returns the platform connectivity signal used to gate ad placement rendering. */
  static boolean connected(Context context) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    // A missing manager or no active network gives null capabilities, which counts as offline.
    var network = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
    return network != null && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  /** Returns true only when a fetched premium state grants the current signed-in user ad-free access. */
  static boolean adFree(JSONObject settings) {
    // premiumActive must be true and adFree must not be false; a missing adFree key counts as
    // ad-free once premium is active.
    return settings != null && settings.optBoolean("premiumActive") && settings.optBoolean("adFree", true);
  }

  /** Returns whether native engine banner ads should be available. */
  public static boolean engineBannerAllowed() {
    try {
      Activity activity = Bridge.activity();
      // A cached ad-free premium state turns engine banners off, whatever the settings say.
      if (activity != null && premiumNow(activity)) return false;
      // With no fetched settings yet, or on any exception, banners default to allowed.
      return current == null || current.optBoolean("adsEnabled", true);
    } catch (Throwable error) {
      return true;
    }
  }

  static boolean premiumNow(Context context) {
    try {
      // Reads only the cached premium state; any failure counts as not premium.
      return context != null && adFree(Api.get(context).cachedPremium());
    } catch (Throwable error) {
      return false;
    }
  }

  private static JSONObject adsOff(JSONObject source) {
    try {
      // The unity block is kept while slots is emptied, so no placement resolves to a provider.
      JSONObject unity = source == null ? null : source.optJSONObject("unity");
      return Api.data(
          "adsEnabled", false,
          "unity", unity == null ? new JSONObject() : unity,
          "slots", new JSONObject(),
          "premiumAdFree", true);
    } catch (org.json.JSONException ignored) {
      // If the ads-off object cannot be built, the original settings pass through unchanged.
      return source;
    }
  }

  private static JSONObject forAccount(Context context, JSONObject source) {
    // Only settings that still have ads enabled are rewritten; null stays null.
    return source != null && source.optBoolean("adsEnabled", true) && premiumNow(context) ? adsOff(source) : source;
  }

  static JSONObject slot(JSONObject settings, String key) {
    JSONObject slots = settings == null ? null : settings.optJSONObject("slots");
    JSONObject result = slots == null ? null : slots.optJSONObject(key);
    // cinema_banner with no entry of its own borrows player_banner, and its delay is raised to at
    // least 120 seconds: a player delay of 60 becomes 120, and 300 stays 300.
    if (result == null && slots != null && "cinema_banner".equals(key)) {
      JSONObject player = slots.optJSONObject("player_banner");
      if (player != null) {
        try {
          // Copying through toString keeps the shared settings object from being changed.
          result = new JSONObject(player.toString()).put("delaySeconds", Math.max(120, player.optInt("delaySeconds")));
        } catch (org.json.JSONException ignored) {
          return player;
        }
      }
    }
    // Never returns null; a missing slot is an empty object, so the callers' optString and optLong
    // lookups give their defaults.
    return result == null ? new JSONObject() : result;
  }

  static JSONObject withInterval(JSONObject settings, JSONObject slot) {
    int interval = slot.optInt("intervalSeconds", 0);
    // A slot interval of zero or a missing interval leaves settings as they are; otherwise a copy
    // carries it as interstitialIntervalSeconds.
    if (interval == 0) return settings;
    try {
      return new JSONObject(settings.toString()).put("interstitialIntervalSeconds", interval);
    } catch (org.json.JSONException ignored) {
      return settings;
    }
  }

  /**
   * One pending fetch for one session, holding every caller that waits for its result.
   */
  private static final class Fetch {
    final String session;
    final ArrayList<Api.Result> listeners = new ArrayList<>();

    Fetch(String session) {
      this.session = session;
    }
  }

  /**
   * active is the pending fetch; current, owner and fetched hold the last successful result, its
   * session and its elapsedRealtime time.
   */
  private static Fetch active;
  private static JSONObject current;
  private static String owner;
  private static long fetched;
  /**
   * The offline copy expires after 24 hours of wall-clock time.
   */
  private static final long OFFLINE_POLICY_MS = 24L * 60L * 60L * 1000L;

  /**
   * Once active is cleared, a pending fetch no longer matches it, so its listeners get null with
   * "Account changed." and nothing is cached.
   */
  static void invalidate() {
    current = null;
    active = null;
  }

  static void request(Context context, Api.Result result) {
    Api api = Api.get(context);
    String session = api.sessionKey();
    // Offline callers are answered at once from the stored copy, which can be null, together with
    // a message.
    if (!connected(context)) {
      result.show(forAccount(context, offline(api)), "Ad settings are unavailable offline.");
      return;
    }
    // A reuse needs the same session and an age under REFRESH_MS: fetched at 100000 ms, a request
    // at 120000 ms reuses it, one at 126000 ms fetches again.
    if (current != null
        && session.equals(owner)
        && SystemClock.elapsedRealtime() - fetched < REFRESH_MS) {
      result.show(forAccount(context, current), null);
      return;
    }
    // A second caller for the same session joins the pending fetch instead of starting another.
    if (active != null && session.equals(active.session)) {
      active.listeners.add(result);
      return;
    }
    Fetch fetch = new Fetch(session);
    fetch.listeners.add(result);
    // Replacing active for a new session means the older fetch's result is later discarded.
    active = fetch;
    WORK.execute(
        () -> {
          JSONObject settings = null;
          try {
            settings = api.callWithSession(session, "/onstream-client/ad-placements", null);
          } catch (Api.HttpError error) {
            // Only a 404 falls back to settings built from the general policy, with player banner
            // and interstitial on UNITY after 60 seconds; any other failure leaves settings null.
            if (error.status == 404) {
              try {
                JSONObject policy = api.policy(false);
                settings =
                    Api.data(
                        "unity", Ads.settings(policy),
                        "adsEnabled", policy.optBoolean("appEnabled", true),
                        "slots",
                            Api.data(
                                "player_banner", Api.data("provider", "UNITY", "delaySeconds", 60),
                                "player_interstitial", Api.data("provider", "UNITY", "delaySeconds", 60)));
              } catch (Exception ignored) {
              }
            }
          } catch (Exception ignored) {
          }
          if (settings != null && settings.optBoolean("adsEnabled", true)) {
            try {
              // Checked before publishing so an ad-free account never receives enabled settings;
              // if the check fails, the fetched settings are kept.
              if (adFree(api.premium(false))) settings = adsOff(settings);
            } catch (Exception ignored) {
            }
          }
          JSONObject settled = settings;
          Api.MAIN.post(
              () -> {
                // The fetch was superseded or the account changed while it ran, so its result is
                // neither cached nor shown.
                if (active != fetch || !session.equals(api.sessionKey())) {
                  if (active == fetch) active = null;
                  for (Api.Result listener : fetch.listeners) {
                    listener.show(null, "Account changed.");
                  }
                  return;
                }
                active = null;
                if (settled != null) {
                  current = settled;
                  owner = session;
                  fetched = SystemClock.elapsedRealtime();
                  persistOffline(api, settled);
                }
                // On failure listeners get the account-adjusted offline copy plus an error string,
                // and the cache keeps its previous value.
                JSONObject visible = settled == null ? forAccount(api.app, offline(api)) : settled;
                String error = settled == null ? "Could not refresh ad settings." : null;
                for (Api.Result listener : fetch.listeners) {
                  listener.show(visible, error);
                }
              });
        });
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("sellania_offline_ads", Context.MODE_PRIVATE);
  }

  private static void persistOffline(Api api, JSONObject settings) {
    // Old content is cleared first, so an ads-off result leaves no time entry and offline() then
    // returns null.
    SharedPreferences.Editor editor = preferences(api.app).edit().clear();
    if (!settings.optBoolean("adsEnabled", true)) {
      editor.apply();
      return;
    }
    try {
      JSONObject slots = new JSONObject();
      for (String key : new String[] {"offline_banner", "offline_interstitial"}) {
        JSONObject slot = slot(settings, key);
        JSONObject campaign = slot.optJSONObject("campaign");
        // Only the offline banner and interstitial slots whose campaign sets offlineCache are
        // kept, and their creatives are prefetched.
        if (campaign != null && campaign.optBoolean("offlineCache")) {
          slots.put(key, slot);
          HouseCreative.prefetch(api.app, campaign);
        }
      }
      editor
          .putString("owner", scope(api))
          .putString("slots", Api.data("slots", slots).toString())
          .putLong("time", System.currentTimeMillis())
          .apply();
    } catch (org.json.JSONException ignored) {
      // If JSON building fails, the cleared store is still committed.
      editor.apply();
    }
  }

  private static JSONObject offline(Api api) {
    SharedPreferences preferences = preferences(api.app);
    long age = System.currentTimeMillis() - preferences.getLong("time", 0L);
    // Rejects a time in the future (negative age), a copy 24 hours old or older, or one written
    // for another install or session; a store never written has time 0, so its age is far past the
    // limit.
    if (age < 0 || age >= OFFLINE_POLICY_MS || !scope(api).equals(preferences.getString("owner", ""))) {
      return null;
    }
    try {
      return new JSONObject(preferences.getString("slots", ""));
    } catch (org.json.JSONException ignored) {
      return null;
    }
  }

  public static void home(View root) {
    // Intentionally empty.
  }

  static void bindSlot(View root, FrameLayout host, String surface) {
    // A tag on the host marks it as already bound, so repeat calls add no second listener.
    if (host.getTag() != null) return;
    Context context = root.getContext();
    // Unwraps wrapper contexts down to an Activity; without one the slot is left unbound.
    while (context instanceof ContextWrapper && !(context instanceof Activity)) {
      context = ((ContextWrapper) context).getBaseContext();
    }
    if (!(context instanceof Activity activity)) return;
    BannerBinding binding = new BannerBinding(activity, host, surface, null);
    host.setTag(binding);
    root.addOnAttachStateChangeListener(binding);
    // A view that is already attached gets no attach callback for a newly added listener, so the
    // callback is invoked directly.
    if (root.isAttachedToWindow()) binding.onViewAttachedToWindow(root);
  }

  public static void movie(View root) {
    bind(root, "vtMovieAd", "movie", null);
  }

  public static void search(View root) {
    bind(root, "vtSearchAd", "search", null);
  }

  private static void bind(View root, String tag, String surface, View pager) {
    View view = PlayerInteraction.find(root, tag);
    // The tagged view must be a FrameLayout that is not yet bound.
    if (!(view instanceof FrameLayout host) || view.getTag() != null) return;
    Context context = root.getContext();
    while (context instanceof ContextWrapper && !(context instanceof Activity)) {
      context = ((ContextWrapper) context).getBaseContext();
    }
    if (!(context instanceof Activity activity)) return;
    BannerBinding binding = new BannerBinding(activity, host, surface, pager);
    view.setTag(binding);
    root.addOnAttachStateChangeListener(binding);
    if (root.isAttachedToWindow()) binding.onViewAttachedToWindow(root);
  }

  /**
   * One per bound slot; it starts and stops refreshing as the slot enters and leaves the screen
   * and the window gains and loses focus.
   */
  private static final class BannerBinding implements View.OnAttachStateChangeListener {
    final Activity host;
    final FrameLayout slot;
    final String surface;
    final View pager;
    final AdPanel panel;
    /**
     * One Runnable instance, so removeCallbacks can cancel whichever refresh is pending.
     */
    final Runnable check = this::refresh;
    final android.graphics.Rect visibleRect = new android.graphics.Rect();
    final ViewTreeObserver.OnWindowFocusChangeListener focus =
        hasFocus -> {
          // Gaining focus forces a refresh even when visibility is unchanged; losing focus stops
          // refreshing.
          if (hasFocus) updateVisibility(true);
          else stopRefreshing();
        };
    final ViewTreeObserver.OnGlobalLayoutListener layout =
        () -> {
          // Layout can change both the slot height reserved under the pager and whether the slot
          // is on screen.
          reserveHomeSpace();
          updateVisibility(false);
        };
    /**
     * -1 means not counting; refresh() sets it on its first run while visible, and the slot's
     * delaySeconds is measured from it.
     */
    long visibleSince = -1L;
    String session;
    int generation;
    boolean closed;
    boolean onScreen;

    BannerBinding(Activity host, FrameLayout slot, String surface, View pager) {
      this.host = host;
      this.slot = slot;
      this.surface = surface;
      this.pager = pager;
      this.panel =
          new AdPanel(
              host,
              slot,
              surface,
              () -> {
                // A close from the panel is permanent for this binding, because canRefresh then
                // stays false.
                closed = true;
                panelClear();
              });
    }

    private void updateVisibility(boolean refreshWhenUnchanged) {
      // Visibility is judged on the slot's parent, which must be shown and have some area on
      // screen.
      View clip = slot.getParent() instanceof View view ? view : null;
      boolean visible =
          !closed
              && slot.isAttachedToWindow()
              && slot.getWindowVisibility() == View.VISIBLE
              && !host.isFinishing()
              && !host.isDestroyed()
              && !host.isInPictureInPictureMode()
              && clip != null
              && clip.isShown()
              && clip.getGlobalVisibleRect(visibleRect);
      // With no change in visibility, a refresh happens only when asked for.
      if (visible == onScreen) {
        if (visible && refreshWhenUnchanged) refresh();
        return;
      }
      onScreen = visible;
      if (visible) refresh();
      else {
        stopRefreshing();
        // The home surface keeps its panel while off screen; other surfaces clear theirs.
        if (!"home".equals(surface)) panelClear();
      }
    }

    void refresh() {
      slot.removeCallbacks(check);
      if (!canRefresh()) return;
      if (visibleSince < 0) visibleSince = SystemClock.elapsedRealtime();
      Api api = Api.get(host);
      String accountSession = api.sessionKey();
      // A new account clears the panel before asking for settings.
      if (!accountSession.equals(session)) {
        session = accountSession;
        panelClear();
      }
      // Each request takes a new generation number; a callback whose number is no longer current
      // is ignored.
      int requestGeneration = ++generation;
      // The next tick is scheduled before the request, so refreshing continues if no callback
      // arrives; the branches below replace it with other delays.
      scheduleRefresh(REFRESH_MS);
      request(
          host,
          (settings, error) -> {
            if (requestGeneration != generation || !canRefresh()) return;
            if (!accountSession.equals(api.sessionKey()) || !connected(host)) {
              panelClear();
              return;
            }
            if (error != null || settings == null) {
              Log.i("SellaNiaUnity", "Ad settings refresh unavailable for " + surface);
              // Settings that could not be fetched are retried after 5 seconds instead of 25.
              scheduleRefresh(5_000L);
              return;
            }
            if (!settings.optBoolean("adsEnabled", true)) {
              panelClear();
              return;
            }
            JSONObject descriptor = slot(settings, surface);
            String provider = descriptor.optString("provider", "OFF");
            long visibleMs = SystemClock.elapsedRealtime() - visibleSince;
            // Remaining delay: with delaySeconds 60 and 45000 ms visible, delayMs is 15000, so the
            // next check runs in 15 seconds, the lesser of that and REFRESH_MS.
            long delayMs = descriptor.optLong("delaySeconds") * 1000L - visibleMs;
            boolean available =
                "HOUSE".equals(provider)
                    || ("UNITY".equals(provider)
                        && Ads.enabled(Ads.settings(settings), "banner"));
            // The delay only holds back a slot that is still hidden; once the slot is visible it
            // no longer applies.
            if (available && slot.getVisibility() != View.VISIBLE && delayMs > 0L) {
              scheduleRefresh(Math.min(delayMs, REFRESH_MS));
              return;
            }
            if (!panel.apply(settings, () -> scheduleRefresh(BANNER_LOAD_RETRY_MS))) {
              scheduleRefresh(BANNER_HANDOFF_RETRY_MS);
            }
          });
    }

    private boolean canRefresh() {
      // Refreshing also requires window focus, so a dialog over the screen pauses it.
      return !closed
          && onScreen
          && slot.isAttachedToWindow()
          && slot.hasWindowFocus();
    }

    private void scheduleRefresh(long delayMs) {
      slot.removeCallbacks(check);
      if (canRefresh()) slot.postDelayed(check, delayMs);
    }

    private void stopRefreshing() {
      // Bumping the generation makes callbacks already in flight return without acting.
      generation++;
      visibleSince = -1L;
      slot.removeCallbacks(check);
    }

    private void reserveHomeSpace() {
      if (pager == null) return;
      FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) pager.getLayoutParams();
      // The pager's bottom margin follows the slot's height when the slot is visible and is 0
      // otherwise; the cast needs the pager to be in a FrameLayout.
      int reserved = slot.getVisibility() == View.VISIBLE ? slot.getLayoutParams().height : 0;
      // setLayoutParams triggers another layout pass, and this early return keeps that pass from
      // setting the margin again.
      if (parameters.bottomMargin == reserved) return;
      parameters.bottomMargin = reserved;
      pager.setLayoutParams(parameters);
    }

    private void panelClear() {
      panel.clear();
      reserveHomeSpace();
    }

    @Override
    public void onViewAttachedToWindow(View root) {
      root.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
      root.getViewTreeObserver().addOnGlobalLayoutListener(layout);
      updateVisibility(true);
    }

    @Override
    public void onViewDetachedFromWindow(View root) {
      // Cleared first so canRefresh is false and nothing is scheduled again during teardown.
      onScreen = false;
      stopRefreshing();
      ViewTreeObserver observer = root.getViewTreeObserver();
      // Listeners are removed only from an observer that is still alive.
      if (observer.isAlive()) {
        observer.removeOnWindowFocusChangeListener(focus);
        observer.removeOnGlobalLayoutListener(layout);
      }
      panelClear();
    }
  }
}
