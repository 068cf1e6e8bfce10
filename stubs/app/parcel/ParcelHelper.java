// Compile-only stand-in for an outside library's parcel helper (dead path in this app).
package app.parcel;

import android.os.IInterface;
import android.os.Parcel;

public class ParcelHelper {
    public static void writeInterface(Parcel parcel, IInterface value) {
    }
}
