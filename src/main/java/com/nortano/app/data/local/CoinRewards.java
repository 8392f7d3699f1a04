/*
 * Keeps a coin balance and a daily check-in streak in SharedPreferences and publishes them as
 * CoinState snapshots. refreshState is the one place that applies the missed-day rules and decides
 * whether a claim is open. claimDaily and grantBonus write their changes and then call it, so
 * observers see the result. Every method does nothing, or returns null, until other code assigns
 * prefs.
 */
package com.nortano.app.data.local;

import android.content.SharedPreferences;

import java.util.List;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/** Local coin balance and daily-streak engine backed by SharedPreferences. */
public abstract class CoinRewards {

    public static SharedPreferences prefs;
    /** Daily coin rewards by streak day, one row per completed week (capped at the last row). */
    public static final List<List<Integer>> rewardTable = (List) CollectionsKt.listOf(new List[]{
        CollectionsKt.listOf(new Integer[]{20, 25, 30, 35, 45, 60, 100}),
        CollectionsKt.listOf(new Integer[]{25, 30, 35, 40, 50, 70, 120}),
        CollectionsKt.listOf(new Integer[]{30, 35, 40, 45, 60, 80, 150}),
        CollectionsKt.listOf(new Integer[]{35, 40, 45, 50, 75, 100, 200})
    });
    /**
     * Initial value before any refresh: a zero balance with a claim allowed.
     */
    public static final MutableStateFlow<CoinState> state = StateFlowKt.MutableStateFlow(
            new CoinState(0, 0, 0, true, 0, 0, false));
    public static final StateFlow<CoinState> stateFlow = FlowKt.asStateFlow(state);

    /** Credits the daily check-in reward. Returns the awarded amount, or null if none. */
    public static Integer claimDaily() {
        SharedPreferences p = prefs;
        if (p == null) return null;
        // Refreshing first applies any missed-day reset. apply updates the in-memory values at
        // once, so the streak read next is already reset.
        refreshState();
        if (!((CoinState) state.getValue()).canClaimDaily) return null;
        int streak = p.getInt("streak", 0);
        int reward = ((Number) ((List) rewardTable.get(
            RangesKt.coerceIn(streak / 7, 0, 3))).get(streak % 7)).intValue();
        int newStreak = streak + 1;
        android.content.SharedPreferences.Editor edit = p.edit();
        edit.putInt("streak", newStreak);
        edit.putLong("last_claim", System.currentTimeMillis());
        edit.putInt("today_reward", reward);
        edit.putBoolean("doubled_today", false);
        // Every 7-day run earns a shield: one forgiven missed day.
        if (newStreak % 7 == 0) {
            edit.putInt("shields", p.getInt("shields", 0) + 1);
        }
        edit.putInt("balance", p.getInt("balance", 0) + reward);
        edit.apply();
        refreshState();
        return Integer.valueOf(reward);
    }

    /** Credits a fixed bonus of 200 coins. */
    public static void grantBonus(String bonusKind) {
        SharedPreferences p = prefs;
        if (p == null) return;
        android.content.SharedPreferences.Editor edit = p.edit();
        int balance = p.getInt("balance", 0);
        edit.putInt("balance", balance + 200);
        edit.apply();
        refreshState();
    }

    /** Recomputes the coin state from the stored values and publishes it. */
    public static void refreshState() {
        SharedPreferences p = prefs;
        if (p == null) return;
        long now = System.currentTimeMillis();
        int streak = p.getInt("streak", 0);
        int shields = p.getInt("shields", 0);
        long lastClaim = p.getLong("last_claim", 0L);
        // A missed day (no claim within 48 h) resets the streak unless a shield covers it.
        if (lastClaim > 0 && now - lastClaim >= 172_800_000L) {
            if (shields > 0) {
                shields -= 1;
                android.content.SharedPreferences.Editor edit = p.edit();
                edit.putInt("shields", shields);
                // Slide the window forward so the shield covers only one miss.
                edit.putLong("last_claim", now - 72_000_000L);
                edit.apply();
            } else {
                android.content.SharedPreferences.Editor edit2 = p.edit();
                edit2.putInt("streak", 0);
                edit2.putLong("last_claim", 0L);
                edit2.apply();
                streak = 0;
            }
        }
        // A claim opens 20 h after the previous one, with no calendar-day rule. After a reset the
        // stale lastClaim is more than 48 h old, so the claim is open here too.
        boolean canClaim = lastClaim == 0L || now - lastClaim >= 72_000_000L;
        int next = ((Number) ((List) rewardTable.get(
            RangesKt.coerceIn(streak / 7, 0, 3))).get(streak % 7)).intValue();
        // nextReward is what the next claim would pay at the current streak. canDouble holds only
        // while the claim is closed, today's reward is positive and doubled_today is false.
        CoinState snapshot = new CoinState(p.getInt("balance", 0), streak, shields, canClaim, next, p.getInt("today_reward", 0), !canClaim && p.getInt("today_reward", 0) > 0 && !p.getBoolean("doubled_today", false));
        state.setValue(snapshot);
    }
}
