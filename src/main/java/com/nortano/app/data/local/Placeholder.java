/*
 * Declares an empty final class with no fields and no methods besides its default constructor.
 */
package com.nortano.app.data.local;

public final class Placeholder {}
