/*
 * Receives the Boolean outcome for one scored offer and turns it into the on-screen result card. A
 * result is used only if the service is active, the request id equals the current capture
 * generation and the tag equals the latest passenger key, so stale results are dropped. False
 * stops the service with the access status message. True records the offer in the stats and builds
 * a key from everything the card would show. If that key is already on screen, the overlay extends
 * the current card; otherwise the card is built and shown. Then the latency is recorded and a
 * history record is queued.
 */
package app.offers;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.CaptureService;
import com.lornerel.R;

import ui.LayoutFactory;
import ui.ScoreSetting;
import ui.ViewFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.function.Consumer;

public final class OfferResultHandler implements Consumer {
    public final CaptureService service;
    public final int requestId;
    public final String tag;
    public final String offerText;
    public final OfferDraft offer;
    public final long timestamp;

    public OfferResultHandler(CaptureService service, int requestId, String tag, String offerText, OfferDraft offer, long timestamp) {
        this.service = service;
        this.requestId = requestId;
        this.tag = tag;
        this.offerText = offerText;
        this.offer = offer;
        this.timestamp = timestamp;
    }

    @Override
    public final void accept(Object result) {
        // Unboxes the callback value as a Boolean. False leads to stopping capture with the access
        // status message.
        boolean locked = (Boolean) result;
        // All three conditions must hold. A result for an older capture generation or another
        // passenger key never replaces the current display.
        if (service.active && this.requestId == service.captureGeneration && this.tag.equals(service.lastPassengerKey)) {
            if (!locked) {
                service.stats.status = AccessManager.statusMessage;
                ((CaptureService) service).statusLogger.dismiss();
                service.stopSelf();
            } else {
                service.stats.lastOffer = this.offerText;
                OfferDraft offerDraft = this.offer;
                service.stats.latestDraft = offerDraft;
                OverlayNotifier statusOverlay = service.statusLogger;
                // Read on each result, so a change to debug mode takes effect on the next offer.
                boolean debugEnabled = service.getSharedPreferences("settings", 0).getBoolean("debug", false);
                long actionStartTime = this.timestamp;
                // Precondition: the draft carries either a trip or a delivery. Trips are keyed by
                // OfferParser.offerKey and deliveries by their own describe().
                String offerIdentifier = offerDraft.trip == null ? offerDraft.delivery.describe() : OfferParser.offerKey(offerDraft.trip);
                // Every value the card displays goes into the key, plus debug mode, score
                // visibility, strategy id and revision. Any change in what would be drawn
                // therefore gives a new key and a redraw. For example, the same offer re-scored
                // under a newer revision differs in the revision part.
                String resultKey = "result:" + offerIdentifier + ":" + (offerDraft.delivery == null ? offerDraft.trip.rideType + " • " + offerDraft.trip.offerType : "DELIVERY • TOTALS") + ":" + (offerDraft.delivery == null ? offerDraft.trip.pay : offerDraft.delivery.pay) + ":" + offerDraft.totalMiles + ":" + offerDraft.totalMinutes + ":" + offerDraft.score + ":" + offerDraft.recommendation + ":" + offerDraft.warnings + ":" + (offerDraft.trip == null ? "" : offerDraft.trip.riderRating) + ":" + offerDraft.strategyId + ":" + offerDraft.revision + ":" + debugEnabled + ":" + ScoreSetting.isShown(statusOverlay.service);
                // The same result is already on screen
                if (statusOverlay.extendIfCurrent(resultKey, actionStartTime)) return;
                // Controls both the accessibility label and whether the score column and the debug
                // line are built.
                boolean scoreShown = ScoreSetting.isShown(statusOverlay.service);
                CaptureService statusContext = statusOverlay.service;
                LinearLayout cardContainer = LayoutFactory.createColumn(statusContext);
                cardContainer.setId(R.id.status_card);
                cardContainer.setBackground(LayoutFactory.roundedBackground(statusContext, -1, 14));
                // Clipping to the outline keeps children such as the coloured header inside the
                // card's rounded background.
                cardContainer.setClipToOutline(true);
                cardContainer.setElevation(LayoutFactory.dp(statusContext, 4.0f));
                // Screen readers get the recommendation alone, or the recommendation followed by
                // the formatted score when the score is shown.
                String accessibilityLabel = scoreShown ? offerDraft.recommendation + " — " + OfferParser.formatScore(offerDraft) : offerDraft.recommendation;
                cardContainer.setContentDescription(accessibilityLabel);

                // Header bar coloured by the recommendation, with the score when enabled
                LinearLayout headerBar = LayoutFactory.createRow(statusContext);
                headerBar.setId(R.id.status_header);
                headerBar.setPadding(LayoutFactory.dp(statusContext, 12.0f), LayoutFactory.dp(statusContext, 3.0f), LayoutFactory.dp(statusContext, 12.0f), LayoutFactory.dp(statusContext, 3.0f));
                // The header colour comes from the recommendation text, so each recommendation
                // gets its own colour.
                int headerBgColor = ViewFactory.labelColor(offerDraft.recommendation);
                headerBar.setBackgroundColor(headerBgColor);
                cardContainer.addView(headerBar);

                // Badge
                String badgeLabel = offerDraft.recommendation;
                int badgeTextSize = 20;
                int badgeLetterSpacing = 16;
                int badgeId = R.id.status_badge;
                int badgeTextColor = 0xFFFFFFFF;
                TextView badge = ViewFactory.badge(statusContext, badgeLabel, badgeTextSize, badgeLetterSpacing, badgeId, badgeTextColor);
                // Zero width with weight 1 lets the badge fill whatever header width the score
                // column leaves.
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(0, LayoutFactory.dp(statusContext, 32.0f), 1.0f);
                headerBar.addView(badge, badgeParams);

                // Score column
                if (scoreShown) {
                    LinearLayout scoreRow = LayoutFactory.createRow(statusContext);
                    scoreRow.setGravity(Gravity.END);
                    TextView scoreText = ViewFactory.createTextView(statusContext, "RideScore", 12.0f, -536870913, true);
                    scoreText.setId(R.id.status_score_label);
                    scoreRow.addView(scoreText);
                    scoreText.setPadding(0, 0, LayoutFactory.dp(statusContext, 5.0f), 0);
                    int scoreTextSize = 28;
                    int scoreLetterSpacing = 16;
                    int scoreId = R.id.status_score;
                    int scoreTextColor = 0xFFFFFFFF;
                    // The score is rounded half-up to two decimals, e.g. 0.9549 shows as 0.95; the
                    // debug line below uses six decimals.
                    TextView scoreValue = ViewFactory.badge(statusContext, offerDraft.score.setScale(2, RoundingMode.HALF_UP).toPlainString(), scoreTextSize, scoreLetterSpacing, scoreId, scoreTextColor);
                    scoreValue.setGravity(Gravity.END);
                    // The score value gets a fixed 64 by 36 dp box, so the header height does not
                    // change with the number of digits.
                    LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(LayoutFactory.dp(statusContext, 64.0f), LayoutFactory.dp(statusContext, 36.0f));
                    scoreRow.addView(scoreValue, scoreParams);
                    LinearLayout.LayoutParams scoreColumnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    scoreColumnParams.setMarginStart(LayoutFactory.dp(statusContext, 6.0f));
                    headerBar.addView(scoreRow, scoreColumnParams);
                }

                LinearLayout statsContainer = LayoutFactory.createColumn(statusContext);
                statsContainer.setPadding(LayoutFactory.dp(statusContext, 12.0f), LayoutFactory.dp(statusContext, 8.0f), LayoutFactory.dp(statusContext, 12.0f), LayoutFactory.dp(statusContext, 8.0f));
                cardContainer.addView(statsContainer);

                // Stats chips
                LinearLayout statsRow = LayoutFactory.createRow(statusContext);
                statsRow.setId(R.id.status_stats);
                String perMileValue = "$" + OfferParser.formatMoney(offerDraft.dollarsPerMile);
                View perMileChip = ViewFactory.statChip(statusContext, "$/MILE", perMileValue, 32, R.id.status_rate, true);
                ViewGroup.LayoutParams chipParams = LayoutFactory.defaultParams();
                statsRow.addView(perMileChip, chipParams);
                // Miles are rounded half-up to one decimal, e.g. 12.35 shows as 12.4 mi.
                String mileageValue = offerDraft.totalMiles.setScale(1, RoundingMode.HALF_UP).toPlainString() + " mi";
                View mileageChip = ViewFactory.statChip(statusContext, "TOTAL MILES", mileageValue, 30, R.id.status_distance, true);
                ViewGroup.LayoutParams mileageParams = LayoutFactory.defaultParams();
                statsRow.addView(mileageChip, mileageParams);
                BigDecimal rawTimeValue = offerDraft.totalMinutes;
                // Non-zero minutes lose trailing zeros, e.g. 25.50 becomes 25.5. A value of 30.0
                // becomes 3E+1, which toPlainString prints as 30. Zero is forced to scale 0 so it
                // prints as 0.
                BigDecimal scaledTime = rawTimeValue.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : rawTimeValue.stripTrailingZeros();
                String timeValue = scaledTime.toPlainString() + " min";
                View timeChip = ViewFactory.statChip(statusContext, "TOTAL TIME", timeValue, 30, R.id.status_duration, true);
                ViewGroup.LayoutParams timeParams = LayoutFactory.defaultParams();
                statsRow.addView(timeChip, timeParams);
                statsContainer.addView(statsRow);

                // Warnings badge
                if (!offerDraft.warnings.isEmpty()) {
                    LayoutFactory.addSpacer(statsContainer, 5);
                    String warningMessage = "! " + String.join(" · ", offerDraft.warnings);
                    TextView warningText = ViewFactory.createTextView(statusContext, warningMessage, 12.0f, -7579648, true);
                    warningText.setMaxLines(2);
                    warningText.setEllipsize(TextUtils.TruncateAt.END);
                    statsContainer.addView(warningText);
                }

                // Raw score in debug mode
                if (debugEnabled && scoreShown) {
                    LayoutFactory.addSpacer(statsContainer, 5);
                    BigDecimal rawScore = offerDraft.score.setScale(6, RoundingMode.HALF_UP);
                    String parameterText = "Raw score " + rawScore;
                    float parameterTextSize = 11.0f;
                    int parameterTextColor = -9933987;
                    boolean boldParam = false;
                    TextView debugText = ViewFactory.createTextView(statusContext, parameterText, parameterTextSize, parameterTextColor, boldParam);
                    statsContainer.addView(debugText);
                }

                // Tap hint
                cardContainer.setTooltipText("Tap to dismiss");
                // The key and start time go to the overlay with the card, so a later identical
                // result can extend this card instead of rebuilding it.
                statusOverlay.show(cardContainer, resultKey, actionStartTime);
                CaptureService captureService = this.service;
                captureService.stats.overlayShownMs = SystemClock.elapsedRealtime();
                DetectionStats stats = captureService.stats;
                // Latency is the show time minus the request timestamp. Both must come from
                // SystemClock.elapsedRealtime for the difference to be valid.
                long overlayLatencyMs = stats.overlayShownMs - this.timestamp;
                stats.overlayLatencyMs = overlayLatencyMs;
                // The list is changed under the stats lock. It keeps the newest 1000 latencies:
                // once it reaches 1001 entries, the oldest is removed.
                synchronized (stats) {
                    stats.latencies.add(Long.valueOf(overlayLatencyMs));
                    if (stats.latencies.size() > 1000) {
                        stats.latencies.remove(0);
                    }
                }
                ScoreLogHost scoreLogHost = this.service.historyLog;
                RideRecordWriter rideRecord = new RideRecordWriter(scoreLogHost, this.offer, overlayLatencyMs);
                // The closed check and the submit happen under the host's lock. A closed writer
                // only logs a warning, and the record is dropped.
                synchronized (scoreLogHost) {
                    if (scoreLogHost.closed) {
                        Log.w("RideHistory", "History writer already closed");
                    } else {
                        // The record is written on the history executor, off this thread, inside a
                        // BackgroundTask with code 3.
                        scoreLogHost.executor.execute(new BackgroundTask(3, rideRecord));
                    }
                }
            }
        }
    }
}
