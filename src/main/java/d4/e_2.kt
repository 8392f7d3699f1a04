/*
 * Provides shared behaviour for subclasses that keep one object in the field a, which different
 * members cast to different types. The player members cast this to e0_2 and read a as p0_2 to
 * query timeline windows. They implement next, previous, offset seeking and playlist replacement,
 * and send every jump through the abstract n. k reads a as a c1_2 and compares its view's current
 * visibility state with the target. The t through zzl accessors read a as an o1. A member works
 * only when the subclass is an e0_2 or when a was set through the constructor for that type;
 * otherwise the cast throws ClassCastException.
 */
package d4

import app.dispatch.u1_2
import android.content.Context
import b3.f0_2
import com.google.android.gms.common.internal.h0_2
import d9.a2_2
import d9.l1_2
import d9.o1
import d9.u4_2
import f3.d0_2
import f3.e0_2
import f3.e1_2
import f3.g0_2
import f3.y0_2
import java.util.Random
import na.j0_2
import p2.c1_2
import wf.o_2
import y2.l0_2
import y2.p0_2
import y2.x_2

/** Shared base whose [a] holds the host, timeline window or operation the subclass works on. */
abstract class e_2 : a2_2, l0_2 {
  @JvmField var a: Any? = null

  constructor(a: o1) {
    h0_2.i(a)
    this.a = a
  }

  constructor(a: x3.e0_2) {
    this.a = a
  }

  constructor(operation: c1_2) {
    a = operation
  }

  constructor()

  open fun d(): Long {
    val player = this as e0_2
    val timeline = player.G()
    // An empty timeline returns the fixed value -9223372036854775807 without reading a window.
    // Otherwise the window at D() is filled into a, and its m is passed through f0_2.T.
    if (timeline.p()) {
      return -9223372036854775807L
    }
    return f0_2.T(timeline.m(player.D(), a as p0_2, 0L).m)
  }

  open fun e() {
    (this as e0_2).i0()
  }

  open fun f(command: Int): Boolean {
    val player = this as e0_2
    player.i0()
    return player.E0.a.a.get(command)
  }

  open fun g(): Boolean {
    val player = this as e0_2
    val timeline = player.G()
    // g, h and i all return false on an empty timeline before querying. Each reads a different
    // field of the same window at D().
    return !timeline.p() && timeline.m(player.D(), a as p0_2, 0L).i
  }

  open fun h(): Boolean {
    val player = this as e0_2
    val timeline = player.G()
    return !timeline.p() && timeline.m(player.D(), a as p0_2, 0L).a()
  }

  open fun i(): Boolean {
    val player = this as e0_2
    val timeline = player.G()
    return !timeline.p() && timeline.m(player.D(), a as p0_2, 0L).h
  }

  open fun j(): Boolean {
    val player = this as e0_2
    // The result is true only when L() is 3, K() is true and X0.n is 0, checked in that order.
    if (player.L() == 3 && player.K()) {
      player.i0()
      if (player.X0.n == 0) {
        return true
      }
    }
    return false
  }

  /**
   * Whether the operation's view is already in its final state. States: 0 no view, 2 visible,
   * 3 gone, 4 invisible (also a visible but fully transparent view).
   */
  open fun k(): Boolean {
    val operation = this.a as c1_2
    val view = operation.c.y0
    val state: Int
    if (view != null) {
      var current = 4
      // Worked states: visibility 0 with alpha 0 gives 4, visibility 4 gives 4, visibility 8 gives
      // 3, and visibility 0 with nonzero alpha gives 2. Any other visibility throws.
      if (view.alpha != 0.0f || view.visibility != 0) {
        val visibility = view.visibility
        if (visibility != 0) {
          if (visibility != 4) {
            if (visibility != 8) {
              throw IllegalArgumentException("Unknown visibility $visibility")
            }
            current = 3
          }
        } else {
          current = 2
        }
      }
      state = current
    } else {
      state = 0
    }
    val finalState = operation.a
    // Any two states other than 2 count as a match. For example, current 3 against final 4 returns
    // true, while 2 matches only 2.
    return state == finalState || state != 2 && finalState != 2
  }

  open fun l() {
    (this as e0_2).Y(false)
  }

  open fun m() {
    (this as e0_2).Y(true)
  }

  open fun o(command: Int, positionMs: Long) {
    n((this as e0_2).D(), positionMs, false)
  }

  open fun p() {
    val player = this as e0_2
    // With an empty timeline or O() true, only e() runs.
    if (!player.G().p() && !player.O()) {
      val timeline = player.G()
      // The next index is first computed only to decide the branch. It is then recomputed from a
      // fresh G() before seeking.
      val nextIndex =
        if (timeline.p()) {
          -1
        } else {
          val current = player.D()
          player.i0()
          val repeatMode = player.w0
          // Repeat-one moves on like repeat-off.
          val mode = if (repeatMode == 1) 0 else repeatMode
          player.i0()
          timeline.e(current, mode, player.x0)
        }
      if (nextIndex != -1) {
        val latest = player.G()
        val index =
          if (latest.p()) {
            -1
          } else {
            val current = player.D()
            player.i0()
            val repeatMode = player.w0
            val mode = if (repeatMode == 1) 0 else repeatMode
            player.i0()
            latest.e(current, mode, player.x0)
          }
        if (index == -1) {
          e()
          return
        }
        // A next index equal to the current one passes true to n. This happens, for example, in a
        // repeating timeline with a single window.
        if (index == player.D()) {
          n(player.D(), -9223372036854775807L, true)
          return
        }
        n(index, -9223372036854775807L, false)
        return
      }
      // When there is no next window but h() and g() both hold, the current window is re-entered
      // at the fixed start position.
      if (h() && g()) {
        n(player.D(), -9223372036854775807L, false)
        return
      }
      e()
      return
    }
    e()
  }

  open fun q(command: Int, offsetMs: Long) {
    val player = this as e0_2
    // Example: position 5000, offset 10000 and duration 12000 give 12000, and offset -8000 gives
    // -3000, clamped to 0. If J() returns -9223372036854775807, only the lower bound applies.
    val target = player.E() + offsetMs
    val duration = player.J()
    o(command, Math.max(if (duration != -9223372036854775807L) Math.min(target, duration) else target, 0L))
  }

  open fun r() {
    val player = this as e0_2
    if (!player.G().p() && !player.O()) {
      val timeline = player.G()
      val previousIndex =
        if (timeline.p()) {
          -1
        } else {
          val current = player.D()
          player.i0()
          val repeatMode = player.w0
          // Repeat-one moves back like repeat-off.
          val mode = if (repeatMode == 1) 0 else repeatMode
          player.i0()
          timeline.k(current, mode, player.x0)
        }
      val hasPrevious = previousIndex != -1
      // When h() holds and i() does not, the position is ignored. The call moves straight to the
      // previous window, or calls e() if there is none.
      if (h() && !i()) {
        if (hasPrevious) {
          val latest = player.G()
          val index =
            if (latest.p()) {
              -1
            } else {
              val current = player.D()
              player.i0()
              val repeatMode = player.w0
              val mode = if (repeatMode == 1) 0 else repeatMode
              player.i0()
              latest.k(current, mode, player.x0)
            }
          if (index == -1) {
            e()
            return
          }
          if (index == player.D()) {
            n(player.D(), -9223372036854775807L, true)
            return
          }
          n(index, -9223372036854775807L, false)
          return
        }
        e()
        return
      }
      if (hasPrevious) {
        val position = player.E()
        player.i0()
        // Otherwise the call goes to the previous window only while the position is at or below
        // n0. In every other case it falls through and restarts the current item.
        if (position <= player.n0) {
          val latest = player.G()
          val index =
            if (latest.p()) {
              -1
            } else {
              val current = player.D()
              player.i0()
              val repeatMode = player.w0
              val mode = if (repeatMode == 1) 0 else repeatMode
              player.i0()
              latest.k(current, mode, player.x0)
            }
          if (index == -1) {
            e()
            return
          }
          if (index == player.D()) {
            n(player.D(), -9223372036854775807L, true)
            return
          }
          n(index, -9223372036854775807L, false)
          return
        }
      }
      // Otherwise restart the current item.
      o(7, 0L)
      return
    }
    e()
  }

  /** Replaces the whole playlist with [item]. */
  open fun s(item: x_2) {
    val items = j0_2.p(item)
    val player = this as e0_2
    player.i0()
    val sources = ArrayList<Any?>()
    for (i in 0 until items.d) {
      val entry = items.get(i) as x_2
      sources.add(player.h0.c(entry))
    }
    player.i0()
    player.I(player.X0)
    player.E()
    // y0 is incremented once before the playlist changes.
    val pending = player.y0
    player.y0 = pending + 1
    val holders = player.f0
    if (!holders.isEmpty()) {
      val size = holders.size
      // Holders are removed from the end backwards, so earlier indices stay valid during removal.
      for (index in size - 1 downTo 0) {
        holders.removeAt(index)
      }
      // Drop the removed entries from the shuffle order and shift the rest down.
      val order = player.C0
      val oldIndices = order.b
      val newIndices = IntArray(oldIndices.size - size)
      var removed = 0
      // Example with size 2 and old order [2,0,3,1]: the values 0 and 1 are dropped, 2 becomes 0
      // and 3 becomes 1, giving [0,1]. Negative values are copied without shifting.
      for (position in oldIndices.indices) {
        var value = oldIndices[position]
        if (value >= 0 && value < size) {
          removed++
        } else {
          val target = position - removed
          if (value >= 0) {
            value -= size
          }
          newIndices[target] = value
        }
      }
      // The new order's Random is seeded from the old order's generator, so shuffling stays
      // reproducible from the old state.
      player.C0 = p3.a1_2(newIndices, Random(order.a.nextLong()))
    }
    val added = ArrayList<y0_2>()
    for (index in 0 until sources.size) {
      val holder = y0_2(sources[index] as p3.a_2, player.g0)
      added.add(holder)
      // Each new holder is inserted at its own index, so the new items keep the order of sources.
      holders.add(index, d0_2(holder.b, holder.a))
    }
    player.C0 = player.C0.a(added.size)
    val playlist = e1_2(holders, player.C0)
    val empty = playlist.p()
    val windowCount = playlist.d
    if (!empty && -1 >= windowCount) {
      throw o_2()
    }
    val firstIndex = playlist.a(player.x0)
    val info = player.P(player.X0, playlist, player.Q(playlist, firstIndex, -9223372036854775807L))
    var state = info.e
    // State is forced only when firstIndex is not -1 and info.e is not 1. It becomes 2 when
    // firstIndex lies inside a non-empty playlist and 4 otherwise.
    if (firstIndex != -1 && state != 1) {
      state =
        if (!playlist.p() && firstIndex < windowCount) {
          2
        } else {
          4
        }
    }
    val updated = info.g(state)
    val startPositionUs = f0_2.J(-9223372036854775807L)
    val shuffleOrder = player.C0
    // Message 17 carries the added holders, the shuffle order, firstIndex and the start position
    // to b0.Z before g0 applies the new info.
    player.b0.Z.a(17, g0_2(added, shuffleOrder, firstIndex, startPositionUs)).b()
    // The third argument is true only when b.a changed and the previous timeline X0.a was not
    // empty.
    player.g0(
      updated,
      0,
      !(player.X0.b.a.equals(updated.b.a) || player.X0.a.p()),
      4,
      player.F(updated),
      -1,
      false,
    )
  }

  open fun t(): d9.e_2 {
    return (a as o1).X
  }

  open fun u(): d9.a1_2 {
    // Each accessor passes the member through o1.b or o1.d before returning or using it.
    val storage = (a as o1).Y
    o1.b(storage)
    return storage
  }

  open fun v(): u4_2 {
    val utils = (a as o1).c0
    o1.b(utils)
    return utils
  }

  open fun w() {
    val scheduler = (a as o1).a0
    o1.d(scheduler)
    scheduler.w()
  }

  override fun zza(): Context {
    return (a as o1).a
  }

  override fun zzb(): s8.a_2 {
    return (a as o1).e0
  }

  override fun zzd(): ea.e_2 {
    return (a as o1).f
  }

  override fun zzj(): d9.q0_2 {
    val logger = (a as o1).Z
    o1.d(logger)
    return logger
  }

  override fun zzl(): l1_2 {
    val scheduler = (a as o1).a0
    o1.d(scheduler)
    return scheduler
  }

  abstract fun b(value: u1_2)

  abstract fun c(): String

  abstract fun n(index: Int, positionMs: Long, repeatCurrent: Boolean)
}
