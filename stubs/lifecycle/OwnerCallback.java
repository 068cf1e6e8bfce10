// Compile-only stand-in for an outside library's lifecycle owner callback (dead path in this app).
package lifecycle;

import app.ocr.ResultHandler;

public class OwnerCallback {
    public OwnerCallback(ResultHandler owner) {
    }
}
