/*
 * Value pairing an exception type with a remote exception, with equality, hash and string form
 * over both.
 */
package textrecognizer;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.k3;

/** Status of a recognition call: its exception type and remote exception. */
public final class VkpStatus {
  public final int exceptionType;
  public final k3 remoteException;

  public VkpStatus(int exceptionType, k3 remoteException) {
    this.exceptionType = exceptionType;
    this.remoteException = remoteException;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof VkpStatus) {
      VkpStatus status = (VkpStatus) obj;
      // remoteException is dereferenced here, in hashCode and in toString, but the constructor
      // does not check it.
      return this.exceptionType == status.exceptionType
          && this.remoteException.equals(status.remoteException);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For example, exceptionType 0 gives (0 ^ 1000003) * 1000003, which is then xor-ed with the
    // remote exception's hash.
    return ((this.exceptionType ^ 1000003) * 1000003) ^ this.remoteException.hashCode();
  }

  @Override
  public String toString() {
    String remoteExceptionStr = this.remoteException.toString();
    return "VkpStatus{exceptionType=" + this.exceptionType
        + ", remoteException=" + remoteExceptionStr + "}";
  }
}
