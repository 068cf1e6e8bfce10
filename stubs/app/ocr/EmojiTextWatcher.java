// Compile-only stand-in for an outside library's emoji text watcher (dead path in this app).
package app.ocr;

import android.text.Editable;
import android.text.TextWatcher;
import widget.AppEditText;

public class EmojiTextWatcher implements TextWatcher {
    public EmojiTextWatcher(AppEditText editText) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
