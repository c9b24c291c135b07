/*
 * Receives log messages with a level, plus flush and clear; NONE is a shared sink that discards
 * everything.
 */
package app.cache;

public interface Logger {
   Logger NONE = new Logger() {
      @Override
      public void log(String message, int level) {
      }

      @Override
      public void flush() {
      }

      @Override
      public void clear() {
      }
   };

   void log(String message, int level);

   void flush();

   void clear();
}
