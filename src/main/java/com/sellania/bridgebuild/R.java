package com.sellania.bridgebuild;

/** Empty resource table. */
public final class R {
    private R() {}
}
