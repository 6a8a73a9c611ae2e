/**
 * Keeps the first error caught while loading, with the place it was caught; later errors are
 * ignored.
 */
public final class ErrorRecorder {

    public static Exception firstError;
    public static String firstErrorPlace;

    public static void recordFirstError(Exception e, String place) {
        if (firstError == null) {
            firstError = e;
            firstErrorPlace = place;
        }
    }
}
