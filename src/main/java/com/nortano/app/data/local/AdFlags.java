/*
 * Holds process-wide ad gate flags as observable states: the ad-free flag starts false and the
 * consent flag starts true. Each state has a read-only view for observers, and resolved is a plain
 * flag that nothing here assigns.
 */
package com.nortano.app.data.local;

import xf.x0_2;

/** Process-wide ad gate flags, each exposed as a state flow. */
public abstract class AdFlags {

    public static boolean resolved;
    public static final x0_2 adFreeState = xf.r0_2.c(Boolean.FALSE);
    /** Read-only view of [adFreeState]. */
    public static final xf.m0_2 adFreeFlow = new xf.m0_2(adFreeState);
    public static final x0_2 consentState = xf.r0_2.c(Boolean.TRUE);
    /** Read-only view of [consentState]. */
    public static final xf.m0_2 consentFlow = new xf.m0_2(consentState);
}
