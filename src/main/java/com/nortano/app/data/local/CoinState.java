/*
 * Holds one immutable snapshot of the coin balance and streak. equals and hashCode cover all seven
 * fields, so two snapshots with the same values are equal and hash alike.
 */
package com.nortano.app.data.local;

/** Snapshot of the coin balance and daily-streak state. */
public final class CoinState {
    public final int balance;
    public final int streak;
    public final int shields;
    public final boolean canClaimDaily;
    public final int nextReward;
    public final int todayReward;
    /**
     * Computed by CoinRewards.refreshState; this class does not check that it agrees with the
     * other fields.
     */
    public final boolean canDouble;

    public CoinState(int balance, int streak, int shields, boolean canClaimDaily, int nextReward, int todayReward, boolean canDouble) {
        this.balance = balance;
        this.streak = streak;
        this.shields = shields;
        this.canClaimDaily = canClaimDaily;
        this.nextReward = nextReward;
        this.todayReward = todayReward;
        this.canDouble = canDouble;
    }

    /**
     * Mixes every field that equals compares, in declaration order; when adding a field, update
     * both methods together.
     */
    public int hashCode() {
        int result = Integer.hashCode(this.balance) * 31;
        result = (result + Integer.hashCode(this.streak)) * 31;
        result = ((result + Integer.hashCode(this.shields)) * 31 + Boolean.hashCode(this.canClaimDaily)) * 31;
        result = (result + Integer.hashCode(this.nextReward)) * 31;
        result = (result + Integer.hashCode(this.todayReward)) * 31;
        return Boolean.hashCode(this.canDouble) + result;
    }

    public String toString() {
        return "CoinState(" + "balance=" + this.balance + ", streak=" + this.streak + ", " + "shields=" + this.shields + ", canClaimDaily=" + this.canClaimDaily + ", " + "nextReward=" + this.nextReward + ", todayReward=" + this.todayReward + ", " + "canDouble=" + this.canDouble + ")";
    }

    /**
     * The same instance is equal at once. Anything that is not a CoinState, null included, is
     * unequal; otherwise all seven fields must match.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof CoinState)) return false;
            CoinState contentEquals = (CoinState) obj;
            if (this.balance != contentEquals.balance) return false;
            if (this.streak != contentEquals.streak) return false;
            if (this.shields != contentEquals.shields) return false;
            if (this.canClaimDaily != contentEquals.canClaimDaily) return false;
            if (this.nextReward != contentEquals.nextReward) return false;
            if (this.todayReward != contentEquals.todayReward) return false;
            if (this.canDouble != contentEquals.canDouble) return false;
        }
        return true;
    }
}
