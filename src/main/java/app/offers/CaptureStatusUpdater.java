/*
 * Switches the service between monitoring and paused when the shared app's visibility changes. It
 * does nothing if the service is inactive or already in the requested state.
 */
package app.offers;

import com.lornerel.CaptureService;

public final class CaptureStatusUpdater implements Runnable
{
    public final CaptureCallback controller;
    public final boolean visible;

    public CaptureStatusUpdater(CaptureCallback controller, boolean visible)
    {
        this.controller = controller;
        this.visible = visible;
    }

    @Override
    public void run()
    {
        CaptureCallback controller = this.controller;
        boolean visible = this.visible;
        if (!controller.service.active) return;
        CaptureService service = controller.service;
        if (service.enabled == visible) return;
        service.enabled = visible;
        service.stats.sharedContentVisible = visible;
        // reset runs only on an actual change, and before the new status text is written.
        controller.service.reset();
        controller.service.stats.status = visible
            ? "Monitoring \u2022 waiting for offer"
            : "Shared app not visible \u2022 open the selected app";
    }
}
