// Stand-in for the outside recogniser library: a detector error with its status code.
package app.errors;

public final class DetectorException extends Exception {
    public final int code;

    public DetectorException(int code, String message) {
        super(message);
        this.code = code;
    }
}
