package app.offers;

import app.text.FrameSource;

/** Offer text assembled from one recognition, with the recognised frame it came from. */
public final class RecognizedOffer {
    public final FrameSource frame;
    public final String offerText;

    public RecognizedOffer(FrameSource frame, String offerText) {
        this.frame = frame;
        this.offerText = offerText;
    }
}
