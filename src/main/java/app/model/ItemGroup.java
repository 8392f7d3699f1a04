/*
 * Pairs an id with a copy of a list of items, and equality, hash code and text form depend only on
 * the items, never on groupId.
 */
package app.model;

import java.util.ArrayList;

public final class ItemGroup {
    public final int groupId;
    public final ArrayList items;

    public ItemGroup(int groupId, ArrayList arrayList) {
        // Copied, so later changes to the caller's list do not alter this group.
        this.items = new ArrayList(arrayList);
        this.groupId = groupId;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ItemGroup)) {
            return false;
        }
        return this.items.equals(((ItemGroup) obj).items);
    }

    public final int hashCode() {
        return this.items.hashCode();
    }

    public final String toString() {
        return "{ " + this.items + " }";
    }
}
