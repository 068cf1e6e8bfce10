package app.offers;

import java.io.IOException;

/** A backend reply outside 2xx: the HTTP status, the server's error code and its message for the user. */
public final class CaptureException extends IOException {
    public final int code;
    /** Never null, so callers can compare it directly. */
    public final String detail;

    public CaptureException(int code, String detail, String message) {
        super(message);
        this.code = code;
        this.detail = detail;
    }
}
