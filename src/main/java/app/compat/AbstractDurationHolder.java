/*
 * Adds a public, mutable base timestamp field to HolderBase.
 */
package app.compat;

public abstract class AbstractDurationHolder extends HolderBase {

  public long baseTimestamp;

}
