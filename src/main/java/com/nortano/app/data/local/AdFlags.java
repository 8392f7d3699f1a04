/*
 * Holds process-wide ad gate flags as observable states: the ad-free flag starts false and the
 * consent flag starts true. Each state has a read-only view for observers, and resolved is a plain
 * flag that nothing here assigns.
 */
package com.nortano.app.data.local;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/** Process-wide ad gate flags, each exposed as a state flow. */
public abstract class AdFlags {

    public static boolean resolved;
    public static final MutableStateFlow<Boolean> adFreeState = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    /** Read-only view of [adFreeState]. */
    public static final StateFlow<Boolean> adFreeFlow = FlowKt.asStateFlow(adFreeState);
    public static final MutableStateFlow<Boolean> consentState = StateFlowKt.MutableStateFlow(Boolean.TRUE);
    /** Read-only view of [consentState]. */
    public static final StateFlow<Boolean> consentFlow = FlowKt.asStateFlow(consentState);
}
