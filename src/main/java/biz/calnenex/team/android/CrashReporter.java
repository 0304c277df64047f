/*
 * Constructing a subclass installs a process-wide default uncaught-exception handler. That handler
 * calls reportCrash for the first crash it sees and hands every crash to the handler that was
 * installed before it.
 */
package biz.calnenex.team.android;

public abstract class CrashReporter
{
  public abstract void reportCrash(Thread t, Throwable e);

  public CrashReporter()
  {
    // This is read before setDefaultUncaughtExceptionHandler replaces it, so the new handler can
    // chain to it.
    final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler(); // oldHandler

    Thread.UncaughtExceptionHandler newHandler = new Thread.UncaughtExceptionHandler()
    {
      private volatile boolean guard = false;

      @Override
      public void uncaughtException(Thread t, Throwable e)
      {
        try {
          if (!guard) {
            guard = true; // report only the first crash
            reportCrash(t, e);
          }
        } finally {
          // pass the crash on to the previously installed handler
          handler.uncaughtException(t, e);
        }
      }
    };

    Thread.setDefaultUncaughtExceptionHandler(newHandler);
  }
}
