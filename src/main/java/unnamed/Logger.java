package unnamed;

/** Writes the program's log lines to the standard output. */
public final class Logger {
    private Logger() {
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /**
     * Only the exception's text is written, not its stack trace.
     */
    public static void logError(Exception e) {
        System.out.println(e.toString());
    }
}
