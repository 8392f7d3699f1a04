/*
 * Exception type whose only state is an HTTP check result string, handed to BaseException.
 */
package app.error;

import base.BaseException;

public final class ApiException extends BaseException {
  public ApiException(String httpCheckResult) {
    super(httpCheckResult);
  }
}
