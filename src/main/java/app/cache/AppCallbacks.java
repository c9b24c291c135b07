/*
 * Declares create, error and dispose hooks, a listener setter, and a nested listener for error,
 * close and warning notices.
 */
package app.cache;

public interface AppCallbacks {
   void onCreate();

   void onError(String message);

   void onDispose();

   void setListener(AppCallbacks.ErrorListener listener);

   public interface ErrorListener {
      void notifyError(String message);

      void notifyClose();

      void notifyWarning(String message);
   }
}
