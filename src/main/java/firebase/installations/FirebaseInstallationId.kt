/*
 * Holds an installation ID and its auth token; either may be null.
 */
package firebase.installations

public data class FirebaseInstallationId(
  public val fid: String?,
  public val authToken: String?,
)
