/*
 * Immutable set of text recognizer options: three strings and a background low-latency flag.
 * Equality, hash and string form cover all four.
 */
package textrecognizer;

/**
 * Options for the text recognizer.
 */
public final class VkpTextRecognizerOptions {
  public final String configLabel;
  public final String modelDir;
  public final String languageHint;
  public final boolean enableLowLatencyInBackground;

  public VkpTextRecognizerOptions(
      String configLabel,
      String modelDir,
      String languageHint,
      boolean enableLowLatencyInBackground) {
    this.configLabel = configLabel;
    this.modelDir = modelDir;
    this.languageHint = languageHint;
    this.enableLowLatencyInBackground = enableLowLatencyInBackground;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof VkpTextRecognizerOptions) {
      VkpTextRecognizerOptions options = (VkpTextRecognizerOptions) obj;
      // Each string is compared by calling equals on this object's value, so these fields must be
      // non-null on this side.
      return this.configLabel.equals(options.configLabel)
          && this.modelDir.equals(options.modelDir)
          && this.languageHint.equals(options.languageHint)
          && this.enableLowLatencyInBackground == options.enableLowLatencyInBackground;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same mixing as the other value classes: xor in each field's hash, then multiply by 1000003,
    // in declaration order.
    int hash = ((((this.configLabel.hashCode() ^ 1000003) * 1000003) ^ this.modelDir.hashCode())
                * 1000003)
            ^ this.languageHint.hashCode();
    // 1231 and 1237 match Boolean.hashCode for true and false.
    int booleanHash = this.enableLowLatencyInBackground ? 1231 : 1237;
    return (hash * 1000003) ^ booleanHash;
  }

  @Override
  public String toString() {
    return "VkpTextRecognizerOptions{configLabel="
        + this.configLabel + ", modelDir=" + this.modelDir
        + ", languageHint=" + this.languageHint
        + ", enableLowLatencyInBackground="
        + this.enableLowLatencyInBackground + "}";
  }
}
