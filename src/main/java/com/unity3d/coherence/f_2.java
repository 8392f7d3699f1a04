/*
 * Forwards an AttributeRequest payload, with the wrapped d_2's c field and 2, to
 * CoherenceBridge.getCommonAttributes.
 */
package com.unity3d.coherence;

import attributes.AttributeRequest;

public final class f_2 {
    public final d_2 a;

    public f_2(d_2 bridge) {
        this.a = bridge;
    }

    public byte[] a(AttributeRequest params) {
        return CoherenceBridge.getCommonAttributes(this.a.c, 2, params.payload);
    }
}
