/*
 * Stand-in for the platform's unchecked exception carrying an error code.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause(args));
    }

    private static String message(ErrorCode errorCode, Object... args) {
        String text = errorCode.getMessage();
        for (Object arg : args) {
            text = text.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(arg instanceof Throwable ? String.valueOf(((Throwable) arg).getMessage()) : String.valueOf(arg)));
        }
        return text;
    }

    private static Throwable cause(Object... args) {
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }
        return null;
    }
}
