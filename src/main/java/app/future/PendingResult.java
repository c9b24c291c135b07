/*
 * Names a Future type with no members beyond those of Future.
 */
package app.future;

import java.util.concurrent.Future;

public interface PendingResult<V> extends Future<V> {

}
