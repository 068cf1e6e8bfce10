/*
 * Posted task that shows a two-line message on the status overlay, saying the offer could not be
 * read and is being retried. The message is tagged UNREAD and carries the failed offer's time.
 */
package app.offers;

import com.lornerel.CaptureService;

public final class UnreadOfferRunnable implements Runnable
{
    public final CaptureService service;
    public final long offerTime;

    public UnreadOfferRunnable(CaptureService service, long offerTime) {
        this.service = service;
        this.offerTime = offerTime;
    }

    @Override
    public final void run() {
        service.statusLogger.showMessage(offerTime, "CAN'T READ OFFER\nRetrying automatically", "UNREAD");
    }
}
