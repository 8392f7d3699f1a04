/*
 * One object implements many single-method callback interfaces and picks its behaviour from an
 * integer type fixed at construction. The shared constants cover types 0 to 4, and the
 * PlayerEngine constructor always sets 25. Each interface method switches on type, and any type it
 * does not list falls to its default branch. No field changes after construction, so one instance
 * can be shared between callers.
 */
package app.compat;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.nortano.app.MainActivity;
import com.unity3d.ads.adplayer.FullScreenWebViewDisplay;

import java.util.concurrent.ScheduledExecutorService;

import base.BaseModule;
import collect.ArraySeq;
import collect.Seq;
import collect.SeqCursor;
import common.ComponentCreator;
import common.LazyValue;
import common.TimeoutError;
import config.Settings;
import container.ComponentLookup;
import crashlytics.EventRecord;
import crashlytics.RecordListener;
import dispatch.SurfaceRequestHandler;
import dispatch.SurfaceTask;
import engine.PlaybackFailure;
import engine.PlayerEngine;
import exec.DefaultExecutor;
import execution.RemoteCaller;
import fallback.FallbackModule;
import functions.Mapper;
import inject.ProviderHandler;
import inject.ValueProvider;
import keys.KeyRef;
import media.MediaModule;
import media.ModuleFactory;
import playback.DependencySet;
import playback.EventCallback;
import playback.IterationCallback;
import playback.PlaybackItem;
import playback.TimeBase;
import player.EventFlags;
import player.EventSet;
import player.PlayerListener;
import probe.ProbeModule;
import result.ResultCallback;
import result.ResultData;
import stream.ModeStreamModule;
import stream.MultiplexModule;
import stream.SegmentedStreamModule;
import stream.StreamModule;
import stream.SyncedStreamModule;
import app.video.SurfaceReleaseAction;

/**
 * Implements several callback interfaces at once; {@code type} selects the behaviour.
 */
public final class TypedDispatcher implements ProviderHandler, ComponentCreator, ModuleFactory, OnFailureListener, ResultCallback, Mapper, EventCallback, IterationCallback, SurfaceRequestHandler {
  /**
   * Types named by the switches are 5, 6 to 9, 11, 13 to 19, 24, 26 and 28.
   */
  public final int type;
  public static final TypedDispatcher TYPE_ZERO = new TypedDispatcher(0);
  public static final TypedDispatcher TYPE_ONE = new TypedDispatcher(1);
  public static final TypedDispatcher TYPE_TWO = new TypedDispatcher(2);
  public static final TypedDispatcher TYPE_THREE = new TypedDispatcher(3);
  public static final TypedDispatcher TYPE_FOUR = new TypedDispatcher(4);

  public TypedDispatcher(final int type) {
    this.type = type;
  }

  public TypedDispatcher(final PlayerEngine engine) {
    // The engine argument is not stored, so every instance built this way behaves the same.
    this.type = 25;
  }

  private final void ignoreProvider(final ValueProvider provider) {}

  @Override
  public Object apply(final Object param) {
    // Ignores type. A param that is not a PlaybackItem throws ClassCastException.
    return new EventRecord((PlaybackItem) param);
  };

  @Override
  public MediaModule[] createModules() {
    // Every call returns a new one-element array with a fresh module. For example, type 16 yields
    // SyncedStreamModule, and types 0 to 4 or 25 reach the default FallbackModule.
    return switch (type) {
      case 11 -> new MediaModule[] { new ProbeModule() };
      case 14 -> new MediaModule[] { new BaseModule() };
      case 15 -> new MediaModule[] { new StreamModule() };
      case 16 -> new MediaModule[] { new SyncedStreamModule() };
      case 17 -> new MediaModule[] { new ModeStreamModule(0) };
      case 18 -> new MediaModule[] { new SegmentedStreamModule() };
      case 19 -> {
        final TimeBase time = new TimeBase(0L);
        final SeqCursor log = Seq.START;
        final ArraySeq rep = ArraySeq.EMPTY;
        final DependencySet deps = new DependencySet(0, rep);
        final KeyRef _key = Settings.DEFAULT_KEY;
        // The multiplex module starts from a zero time base, an empty dependency set and the
        // default settings key.
        yield new MediaModule[] { new MultiplexModule(1, 1, _key, time, deps) };
      }
      default -> new MediaModule[] { new FallbackModule() };
    };
  };

  @Override
  public Object createComponent(final ComponentLookup params) {
    // Types 7 to 9 fetch lazily created executors and cast them, throwing ClassCastException if a
    // value is not a ScheduledExecutorService.
    return switch (type) {
      case 6 -> FirebaseInstallationsRegistrar.a(params);
      case 7 -> (ScheduledExecutorService) ExecutorsRegistrar.a_3.get();
      case 8 -> (ScheduledExecutorService) ExecutorsRegistrar.c.get();
      case 9 -> (ScheduledExecutorService) ExecutorsRegistrar.b.get();
      default -> {
        final LazyValue unused = ExecutorsRegistrar.a_3;
        // Every unlisted type returns the one shared DefaultExecutor instance.
        yield DefaultExecutor.INSTANCE;
      }
    };
  };

  @Override
  public final void checkReady(final ValueProvider provider) {
    // Only type 5 returns normally; every other type first calls provider.get() and then always
    // throws ClassCastException.
    switch (type) {
      case 5:
        return;
      default:
        provider.get().getClass();
        throw new ClassCastException();
    }
  };

  @Override
  public final void setListener(final Object handle, final EventFlags listener) {
      // Ignores type: the handle must be a PlayerListener, and it receives the flags wrapped in an
      // EventSet.
      final var impl = (PlayerListener) handle;
      impl.onEvents(new EventSet(listener));
  };

  @Override
  public void invoke(final Object handle) {
    // Type 24 reports a release timeout as PlaybackFailure with codes 2 and 1003, type 26 signals
    // onChanged, and every other type casts the handle to RecordListener, throwing on a mismatch
    // or null.
    switch (type) {
      case 24 -> {
        final var site = (PlayerListener) handle;
        site.onError(new PlaybackFailure(2, new TimeoutError("Player release timed out."), 1003));
      }
      case 26 -> {
        final var burger = (PlayerListener) handle;
        burger.onChanged();
      }
      case 28 -> ((RecordListener) handle).getClass();
      default -> ((RecordListener) handle).getClass();
    }
  };

  @Override
  public final void handleResult(final Object handle) {
    switch (type) {
      // Type 13 forwards ResultData; other types cast the handle to Boolean, so any other value
      // throws ClassCastException.
      case 13 -> FullScreenWebViewDisplay.f((ResultData) handle);
      default -> {
        final var dispatcher = (Boolean) handle;
        final var reference = MainActivity.itemSet;
      }
    }
  }

  @Override
  public void onFailure(final Exception e) {
    // The same log tag and message are used for every type.
    Log.e("FirebaseCrashlytics", "Error fetching settings.", e);
  }

  @Override
  public void renderSurface(final SurfaceTask task) {
    // The texture buffer is sized to the requested dimensions and detached from any GL context
    // before being wrapped in a Surface.
    SurfaceTexture tex = new SurfaceTexture(0);
    tex.setDefaultBufferSize(task.size.getWidth(), task.size.getHeight());
    tex.detachFromGLContext();
    var surface = new Surface(tex);
    // The release action holds both the surface and its texture so that they are freed together
    // once the consumer is done.
    task.provide(surface, RemoteCaller.executor(), new SurfaceReleaseAction(0, surface, tex));
  }
}
