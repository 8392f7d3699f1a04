/*
 * Packs one of two deferred calls into an Action: the mode in a decides whether invoke passes the
 * AndroidAttribution and Context to AndroidAttribution.a, or the Context and string to
 * UnityAdsModule.c.
 */
package com.unity3d.ads.core.domain.attribution;

import android.content.Context;

import com.unity3d.services.core.di.UnityAdsModule;

import functions.Action;

public final class b_2 implements Action {
    public final Object c;
    public final int a;
    public final Context b;

    @Override
    public final Object invoke() {
        // The cast on c relies on the constructor that set a; any mode other than 0 treats c as a
        // String.
        switch (a) {
            case 0 -> {
                return AndroidAttribution.a((AndroidAttribution) c, b);
            }

            default -> {
                String str = (String) this.c;
                return UnityAdsModule.c(b, str);
            }
        }
    }

    public b_2(AndroidAttribution androidAttribution, Context context) {
        this.a = 0;
        this.c = androidAttribution;
        this.b = context;
    }

    public b_2(Context context, String str) {
        this.a = 1;
        this.b = context;
        this.c = str;
    }
}
