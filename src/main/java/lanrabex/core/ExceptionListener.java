package lanrabex.core;

/**
 * Listener of errors the library could not handle, set through
 * NotificationFactory.setUncaughtExceptionListener.
 */
public interface ExceptionListener {

    /**
     * @param thread the thread the error happened in, or null when it was not thrown in a thread
     *               of the library (a task the executor rejected)
     * @param throwable the error
     */
    void uncaughtException(Thread thread, Throwable throwable);
}
