/*
 * Declares an empty interface with no methods, so it can serve only as a type tag.
 */
package com.nortano.app.data.local;

public interface Marker {}
