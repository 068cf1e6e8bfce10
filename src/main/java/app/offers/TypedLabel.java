package app.offers;

import app.text.FrameSource;

/** Offer text assembled from one recognition, with the recognised frame it came from. */
public final class TypedLabel {
    public final FrameSource type;
    public final String label;

    public TypedLabel(FrameSource type, String label) {
        this.type = type;
        this.label = label;
    }
}
