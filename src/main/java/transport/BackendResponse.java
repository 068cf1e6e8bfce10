/*
 * Immutable backend reply: a status code of 1, 2 or 3, plus how long to wait before the next
 * request.
 */
package transport;

/**
 * Represents a response from a backend.
 */
public final class BackendResponse {
  /** 1 = OK, 2 = TRANSIENT_ERROR, 3 = FATAL_ERROR. */
  public final int status;
  public final long nextRequestWaitMillis;

  public BackendResponse(long nextRequestWaitMillis, int status) {
    // A status of 0 is treated as absent and rejected with the same error a missing status would
    // give.
    if (status == 0) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    this.nextRequestWaitMillis = nextRequestWaitMillis;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof BackendResponse) {
      BackendResponse response = (BackendResponse) obj;
      return this.status == response.status
          && this.nextRequestWaitMillis == response.nextRequestWaitMillis;
    }
    return false;
  }

  @Override
  public int hashCode() {
    long waitMillis = nextRequestWaitMillis;
    // The long wait is folded as Long.hashCode does, xor-ing its high 32 bits into the low 32.
    return ((app.util.EnumValues.ordinal(status) ^ 1000003) * 1000003)
        ^ (int) ((waitMillis >>> 32) ^ waitMillis);
  }

  @Override
  public String toString() {
    String statusString;
    switch (status) {
      case 1:
        statusString = "OK";
        break;
      case 2:
        statusString = "TRANSIENT_ERROR";
        break;
      case 3:
        statusString = "FATAL_ERROR";
        break;
      // Any value outside 1 to 3 prints as "null".
      default:
        statusString = "null";
        break;
    }
    return "BackendResponse{status=" + statusString + ", nextRequestWaitMillis="
        + nextRequestWaitMillis + "}";
  }
}
