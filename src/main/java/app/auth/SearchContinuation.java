/*
 * Resumes a suspended RemoteCaller.execute call by storing the resumed value, marking the state as
 * resuming, and calling execute again with itself as the continuation.
 */
package app.auth;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.feed.RemoteCaller;

public final class SearchContinuation extends ContinuationImpl {

  public Object input;

  public int label;

  @Override
  public final Object invokeSuspend(Object e) {
    input = e;
    // Sign bit tells the suspend call that it is being resumed.
    label |= Integer.MIN_VALUE;
    Object result = RemoteCaller.INSTANCE.execute(null, this);
    // If execute suspends again, the suspension marker goes up; any other value is execute's
    // Result, returned as it came.
    return result;
  }

  public SearchContinuation(Continuation continuation) {
    super(continuation);
  }
}
