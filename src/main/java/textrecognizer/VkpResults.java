/*
 * Immutable value holding a recognition status, a text parcel, a line box list and a cold call
 * flag. It defines equality, hash and string form over all four fields.
 */
package textrecognizer;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.g4;
import app.immutable.ImmutableList;
import app.immutable.ImmutableListIterator;
import app.immutable.RegularImmutableList;

/** Text recognition results together with their status. */
public final class VkpResults {
  public final VkpStatus status;
  public final g4 textParcel;
  public final RegularImmutableList lineBoxParcels;
  public final boolean fromColdCall;

  public VkpResults(
      VkpStatus status, g4 textParcel, RegularImmutableList lineBoxParcels, boolean fromColdCall) {
    this.status = status;
    this.textParcel = textParcel;
    // Only this field is null-checked. equals, hashCode and toString dereference status and
    // textParcel as well.
    if (lineBoxParcels == null) {
      throw new NullPointerException("Null lineBoxParcels");
    }
    this.lineBoxParcels = lineBoxParcels;
    this.fromColdCall = fromColdCall;
  }

  /**
   * The same RegularImmutableList instance, empty, is used both inside the text parcel and as lineBoxParcels.
   * fromColdCall is always false here.
   */
  public static VkpResults createEmpty(VkpStatus status) {
    ImmutableListIterator holder = ImmutableList.EMPTY_ITR;
    RegularImmutableList empty = RegularImmutableList.EMPTY;
    g4 textParcel = new g4("", empty);
    return new VkpResults(status, textParcel, empty, false);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof VkpResults) {
      VkpResults result = (VkpResults) obj;
      return this.status.equals(result.status)
          && this.textParcel.equals(result.textParcel)
          && this.lineBoxParcels.equals(result.lineBoxParcels)
          && this.fromColdCall == result.fromColdCall;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field's hash is xor-ed in and multiplied by 1000003, in order status, text parcel, line
    // boxes. Equal objects therefore get equal hashes.
    int hash = ((((this.status.hashCode() ^ 1000003) * 1000003)
                    ^ this.textParcel.hashCode())
                * 1000003)
            ^ this.lineBoxParcels.hashCode();
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    int booleanHash = this.fromColdCall ? 1231 : 1237;
    return (hash * 1000003) ^ booleanHash;
  }

  @Override
  public String toString() {
    String statusString = this.status.toString();
    String textParcelString = this.textParcel.toString();
    String lineBoxParcelsString = this.lineBoxParcels.toString();
    return "VkpResults{status="
        + statusString
        + ", textParcel="
        + textParcelString
        + ", lineBoxParcels="
        + lineBoxParcelsString
        + ", fromColdCall="
        + this.fromColdCall
        + "}";
  }
}
