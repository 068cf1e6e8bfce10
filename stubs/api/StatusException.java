// Compile-only stand-in for an outside library's status exception (dead path in this app).
package api;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
    public StatusException(Status status) {
    }
}
