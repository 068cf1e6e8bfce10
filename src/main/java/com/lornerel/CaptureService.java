/*
 * Mirrors the screen into an ImageReader through MediaProjection, turns captured frames into
 * bitmaps, crops each one to where an offer card probably sits, and runs text recognition on the
 * crop. onStartCommand builds the pipeline: foreground notification, recognition HandlerThread,
 * recognizer, ImageReader and virtual display. It then posts captureTask on the recognition
 * handler. analyzeFrame picks a crop, scales it and starts recognition with a CaptureResultHandler
 * attached. handleOffer parses recognized text, updates crop and tracking state, and scores a
 * passenger offer once it reads the same twice. Crop mode, regions, the tracker and
 * captureGeneration persist across frames; reset and onDestroy clear them.
 */
package com.lornerel;

import app.ocr.ResultHandler;

import app.util.MessageFormatter;

import app.compat.NotificationHelper;

import app.text.FrameSource;
import app.text.TextBlock;

import app.offers.AccessCheckTask;
import app.offers.AccessManager;
import app.offers.AccountSession;
import app.offers.AppInitializer;
import app.offers.BooleanCallbackTask;
import app.offers.CaptureAction;
import app.offers.CaptureCallback;
import app.offers.CaptureResultHandler;
import app.offers.CaptureTask;
import app.offers.DeliveryDetails;
import app.offers.DetectionStats;
import app.offers.FareResults;
import app.offers.ImageAvailableHandler;
import app.offers.RecognitionExecutor;
import app.offers.OcrHelper;
import app.offers.OcrResultFilter;
import app.offers.OfferDraft;
import app.offers.OfferParser;
import app.offers.OfferResultHandler;
import app.offers.OverlayNotifier;
import app.offers.RecordBuffer;
import app.offers.ScoreLogHost;
import app.offers.ScoringStrategy;
import app.offers.MarketProfile;
import app.offers.ProfileStore;
import app.offers.TextRecognizer;
import app.offers.TripDetails;
import app.offers.UnreadOfferRunnable;

import app.offers.TripLocations;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import tasks.ExposureCheck;
import tasks.TaskListener;

public class CaptureService extends Service {
    /**
     * Case-insensitive pattern for words and symbols typical of an offer card. In handleOffer, the
     * bounds of every text block that matches it are merged to locate the card on screen.
     */
    public static final Pattern offerPattern = Pattern.compile("(?i)uber|\\$|\\bmins?\\b|exclusive|trip radar|accept|match|stops|customer|[★⭐]");
    /**
     * Set only after onStartCommand finishes setup, and cleared in onDestroy. While it is set, a
     * repeated start command returns at once, so no second projection or display is created.
     */
    public static volatile boolean running;
    /**
     * Same object as DetectionStats.shared. onStartCommand resets its counters while holding its
     * lock.
     */
    public final DetectionStats stats = DetectionStats.shared;
    public FareResults fareResults = new FareResults();
    /**
     * Used as a repeat counter. data holds the key of the last counted offer, size holds how many
     * consecutive passes read that key, and extra holds the previous parse result.
     */
    public final RecordBuffer offerTracker = new RecordBuffer(0);
    public MarketProfile activeProfile;
    public HandlerThread handlerThread;
    public OverlayNotifier statusLogger;
    public ScoreLogHost historyLog;
    public MediaProjection mediaProjection;
    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;
    public ResultHandler recognizer;
    public Handler recognitionHandler;
    public Handler mainHandler;
    public int densityDpi;
    public volatile boolean active;
    public boolean enabled = true;
    /**
     * Incremented by reset. analyzeFrame and handleOffer copy the current value into their result
     * handlers, so each result carries the generation it started in.
     */
    public volatile int captureGeneration;
    public long analysisStartTime;
    public Image latestImage;
    public Bitmap frameBitmap;
    public long frameTimestamp;
    public boolean analyzing;
    public boolean skipFrame;
    public long lastUpdateTime;
    public int passCount;
    /**
     * Picks the crop in analyzeFrame when lastRegion is null. 0 uses offerRegion, or the band scan
     * if offerRegion is null. 1 always uses the full frame. 2 uses offerRegion, or the full frame
     * if offerRegion is null.
     */
    public int cropMode;
    /**
     * In full-frame coordinates: the whole frame width, from just above the matched offer text
     * down to the bottom edge.
     */
    public Rect offerRegion;
    /**
     * The crop of the previous pass, which analyzeFrame reuses before anything else. It is cleared
     * whenever tracking restarts or an offer is acted on.
     */
    public Rect lastRegion;
    public boolean offerVisible;
    public long lastOfferTime;
    /**
     * Frame timestamp of the first read of the current offer; 0 means no offer is being timed.
     */
    public long offerFirstSeenTime;
    public long lastCaptureTime = -1L;
    public volatile String lastPassengerKey = "";
    /**
     * Posted on the recognition handler once setup completes. timeoutTask goes on the main handler
     * 30 s after setup and is removed in onDestroy.
     */
    public final CaptureTask captureTask = new CaptureTask(this, 0);
    public final CaptureTask timeoutTask = new CaptureTask(this, 1);

    /**
     * Copies plane 0 of an RGBA image into an ARGB_8888 bitmap, then scales it to at most 900 px
     * wide, keeping the aspect ratio. For example, 1080×2400 becomes 900 wide and 2400×900/1080 =
     * 2000 tall. Any pixel stride other than 4 throws. The caller owns the returned bitmap, and
     * the image is not closed here.
     */
    public static Bitmap convertImage(CaptureService service, Image image) {
        service.getClass();
        Image.Plane[] planes = image.getPlanes();
        Image.Plane plane = planes[0];
        // duplicate gives the copy its own position and limit, so the loop below leaves the
        // plane's buffer untouched.
        ByteBuffer buffer = plane.getBuffer().duplicate();
        int width = image.getWidth();
        int height = image.getHeight();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (pixelStride != 4) {
            throw new IllegalStateException(MessageFormatter.format(pixelStride, "Unsupported capture pixel stride "));
        }
        int rowBytes = width * 4;
        if (rowStride == rowBytes) {
            ((Buffer) buffer).rewind();
            bitmap.copyPixelsFromBuffer(buffer);
        } else {
            // Rows are padded; copy them into a tightly packed buffer first.
            ByteBuffer packed = ByteBuffer.allocateDirect(width * height * 4);
            for (int row = 0; row < height; row++) {
                ((Buffer) buffer).limit(plane.getBuffer().limit());
                // Example: width 1080 gives rowBytes 4320. With rowStride 4352, row 2 starts at
                // 8704, and the 32 padding bytes at the end of each row are skipped.
                int rowOffset = row * rowStride;
                ((Buffer) buffer).position(rowOffset);
                ((Buffer) buffer).limit(rowOffset + rowBytes);
                packed.put(buffer);
            }
            ((Buffer) packed).rewind();
            bitmap.copyPixelsFromBuffer(packed);
        }
        int targetWidth = Math.min(900, width);
        // Math.max(1, …) keeps the height at least 1 for very wide images.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, Math.max(1, height * targetWidth / width), true);
        // createScaledBitmap can return the source unchanged when the size already matches, so the
        // source is recycled only when a new bitmap was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Requires frameBitmap to be set. Chooses a crop region, copies and optionally scales it, then
     * starts recognition with a CaptureResultHandler that receives this pass's snapshot values.
     */
    public static void analyzeFrame(CaptureService service) {
        service.analyzing = true;
        service.skipFrame = false;
        service.passCount++;
        service.lastUpdateTime = SystemClock.elapsedRealtime();
        // Snapshot taken now, so the handler gets this pass's times and generation even if the
        // fields change before recognition finishes.
        long analysisStart = service.analysisStartTime;
        long frameTime = service.frameTimestamp;
        int generation = service.captureGeneration;
        long captureTime = SystemClock.elapsedRealtime();
        DetectionStats shared = DetectionStats.shared;
        int width = service.frameBitmap.getWidth();
        int height = service.frameBitmap.getHeight();
        Rect region;
        // Region priority: lastRegion first; then offerRegion unless mode is 1; then the band scan
        // in mode 0; otherwise null, which means the full frame.
        if (service.lastRegion != null) {
            region = new Rect(service.lastRegion);
        } else {
            int mode = service.cropMode;
            if (mode != 1) {
                if (service.offerRegion != null) {
                    region = new Rect(service.offerRegion);
                } else if (mode == 0) {
                    // Scan rows near both edges for a long uniformly bright or dark band in the lower part of the screen.
                    Bitmap frame = service.frameBitmap;
                    // Six sample columns, three near each side edge, where a card's plain
                    // background shows without text.
                    float[] scanFractions = new float[]{0.08F, 0.12F, 0.16F, 0.84F, 0.88F, 0.92F};
                    int bestStart = 0, bestEnd = 0, mixedRun = 0, bandStart = 0, lastType = 0;
                    // Eighty sample rows spread evenly from top to bottom. Row r maps to y =
                    // (h−1)·r/79, so row 79 is the last pixel row.
                    for (int row = 0; row < 80; row++) {
                        int darkCount = 0, brightCount = 0;
                        for (int sample = 0; sample < 6; sample++) {
                            float fraction = scanFractions[sample];
                            int pixel = frame.getPixel(Math.min(frame.getWidth() - 1, (int) (frame.getWidth() * fraction)), (frame.getHeight() - 1) * row / 79);
                            // Weighted 3:6:1 brightness of R, G and B on a 0–255 scale. Pure white
                            // gives (765+1530+255)/10 = 255.
                            int brightness = (Color.red(pixel) * 3 + Color.green(pixel) * 6 + Color.blue(pixel)) / 10;
                            if (brightness >= 235) {
                                brightCount++;
                            }
                            if (brightness <= 35) {
                                darkCount++;
                            }
                        }
                        // A row counts as bright (1) or dark (−1) only when at least 4 of its 6
                        // samples agree; otherwise it is mixed (0).
                        int rowType = brightCount >= 4 ? 1 : (darkCount >= 4 ? -1 : 0);
                        if (rowType == 0) {
                            mixedRun++;
                            // Up to three mixed rows in a row are tolerated inside a band. The
                            // fourth clears lastType, so the next uniform row starts a new band.
                            if (mixedRun > 3) {
                                lastType = 0;
                            }
                        } else {
                            // A change between bright and dark also starts a new band at this row.
                            if (rowType != lastType) {
                                lastType = rowType;
                                bandStart = row;
                            }
                            // A band becomes the best only if it is longer than the current best
                            // and has reached row 56 or lower, which is 70% of the way down.
                            if (row - bandStart > bestEnd - bestStart && row >= 56) {
                                bestEnd = row;
                                bestStart = bandStart;
                            }
                            mixedRun = 0;
                        }
                    }
                    // Rejects a band that starts above row 10 or is under 18 rows long; bestEnd
                    // below 56 means no band was found. Example: band rows 40–70 on a 2000 px
                    // frame gives margin max(24, 50) = 50 and a crop from y = 2000·40/80 − 50 =
                    // 950 to the bottom.
                    if (bestStart < 10 || bestEnd - bestStart < 18 || bestEnd < 56) {
                        region = null;
                    } else {
                        int margin = Math.max(24, frame.getHeight() / 40);
                        region = new Rect(0, Math.max(0, frame.getHeight() * bestStart / 80 - margin), frame.getWidth(), frame.getHeight());
                    }
                } else {
                    region = null;
                }
            } else {
                region = null;
            }
        }
        // intersect clips the region to the frame. If there is no overlap, or the clipped region
        // is empty, the full frame is used.
        if (region == null || !region.intersect(0, 0, width, height) || region.isEmpty()) {
            region = new Rect(0, 0, width, height);
        }
        Rect regionCopy = new Rect(region);
        // createBitmap can return the source itself when the region is the whole frame, which is
        // why the recycle below checks identity so frameBitmap survives.
        Bitmap cropped = Bitmap.createBitmap(service.frameBitmap, region.left, region.top, region.width(), region.height());
        Bitmap argb = cropped.copy(Bitmap.Config.ARGB_8888, false);
        if (cropped != service.frameBitmap) {
            cropped.recycle();
        }
        // Only mode 0 scales down, to at most 800 px wide. scale is passed on so text bounds can
        // later be divided back into frame coordinates; 900 → 800 gives a scale of about 0.889.
        int targetWidth = service.cropMode == 0 ? Math.min(800, argb.getWidth()) : argb.getWidth();
        float scale = (float) targetWidth / (float) argb.getWidth();
        if (targetWidth != argb.getWidth()) {
            Bitmap scaled = Bitmap.createScaledBitmap(argb, targetWidth, Math.max(1, Math.round(argb.getHeight() * scale)), true);
            argb.recycle();
            argb = scaled;
        }
        // True when the crop is narrower or shorter than the frame. handleOffer uses it to choose
        // the next crop mode.
        boolean cropAsked = regionCopy.width() != width || regionCopy.height() != height;
        service.stats.getClass();
        // Marks when recognition of this pass starts.
        service.stats.frameStartMs = SystemClock.elapsedRealtime();
        ResultHandler resultHandler = service.recognizer;
        // The primary recognizer reads the bitmap, OcrResultFilter runs as a continuation on the
        // secondary executor, and the listener pairs RecognitionExecutor variant 1 with the
        // capture result handler.
        ExposureCheck check = ((TextRecognizer) resultHandler.primary).recognize(argb);
        OcrResultFilter filter = new OcrResultFilter(resultHandler, true, argb);
        ExposureCheck checked = check.continueWith((RecognitionExecutor) resultHandler.secondary, filter);
        RecognitionExecutor onDone = new RecognitionExecutor(service, 1);
        CaptureResultHandler captureResult = new CaptureResultHandler(service, frameTime, analysisStart, generation, regionCopy, scale, width, height, cropAsked, argb);
        TaskListener listener = new TaskListener(onDone, captureResult);
        checked.listeners.add(listener);
        checked.notifyIfComplete();
    }

    /**
     * Recycles and nulls the frame bitmap and clears skipFrame. A second call finds null and only
     * clears the flag.
     */
    public final void releaseFrame() {
        Bitmap frame = this.frameBitmap;
        if (frame != null) {
            frame.recycle();
            this.frameBitmap = null;
        }
        this.skipFrame = false;
    }

    /**
     * Closes the pending image, drops the frame, and lets the recognition thread exit after the
     * messages already queued.
     */
    public final void release() {
        Image image = this.latestImage;
        if (image != null) {
            image.close();
            this.latestImage = null;
        }
        releaseFrame();
        this.handlerThread.quitSafely();
    }

    /**
     * Parse type (size) is 1 for passenger, 2 for incomplete, 3 for delivery and 4 for none. Types
     * 4 and 3 without details reset tracking. Any other read refreshes the offer region. Type 2
     * waits for a better read. A passenger offer read identically twice is scored, formatted and
     * sent on through the access check.
     */
    public final void handleOffer(FrameSource frame, String text, Rect region, float scale, int frameWidth, int frameHeight, long timestamp, boolean cropped) {
        long now = SystemClock.elapsedRealtime();
        RecordBuffer parsed = OfferParser.parseOffer(text);
        DetectionStats shared = this.stats;
        shared.parseDoneMs = SystemClock.elapsedRealtime();
        // Time spent in parseOffer alone, measured from now.
        this.stats.parsingLatencyMs = this.stats.parseDoneMs - now;
        int size = parsed.size;
        this.stats.status = "Monitoring • ".concat(size != 1 ? size != 2 ? size != 3 ? size != 4 ? "null" : "NONE" : "DELIVERY" : "INCOMPLETE" : "PASSENGER");
        DetectionStats shared2 = DetectionStats.shared;
        int recordSize = parsed.size;
        // Taken before any branch changes offerFirstSeenTime, so the first read of an offer is
        // still counted below.
        boolean startedNow = this.offerFirstSeenTime == 0L;
        if (recordSize == 4) {
            this.offerTracker.clear();
            this.offerRegion = null;
            this.lastRegion = null;
            this.offerVisible = false;
            // With no offer on screen, a cropped read switches to full-frame mode 1 and sets
            // skipFrame; otherwise the band scan is used again.
            if (cropped) {
                this.cropMode = 1;
                this.skipFrame = true;
            } else {
                this.cropMode = 0;
                this.skipFrame = false;
            }
            // First-seen time and key are kept until more than 1 s passes without an offer, so one
            // missed read does not restart timing.
            if (now - this.lastOfferTime > 1000L) {
                this.offerFirstSeenTime = 0L;
                this.lastPassengerKey = "";
                this.mainHandler.post(new CaptureAction(this, 3));
            }
            return;
        }
        // A delivery-type parse without details clears tracking but keeps the crop mode and offer
        // timing.
        if (recordSize == 3 && (DeliveryDetails) parsed.extra == null) {
            this.offerVisible = false;
            this.offerTracker.clear();
            this.lastRegion = null;
            this.mainHandler.post(new CaptureAction(this, 4));
            return;
        }
        if (startedNow) {
            this.offerFirstSeenTime = timestamp;
            this.stats.firstFrameAttempts++;
        }
        this.lastOfferTime = now;
        this.offerVisible = true;
        this.stats.ocrAttempts++;
        Rect offerRect = null;
        // Matching blocks are merged into one rectangle, in the coordinates of the cropped, scaled
        // bitmap.
        for (TextBlock block : Collections.unmodifiableList(frame.blocks)) {
            if (offerPattern.matcher(block.getText()).find() && block.bounds != null) {
                if (offerRect == null) {
                    offerRect = new Rect(block.bounds);
                } else {
                    offerRect.union(block.bounds);
                }
            }
        }
        if (offerRect != null) {
            // Map the matched text bounds back to full-frame coordinates.
            int left = region.left + (int) (offerRect.left / scale);
            int top = region.top + (int) (offerRect.top / scale);
            int right = region.left + (int) Math.ceil(offerRect.right / scale);
            int bottom = region.top + (int) Math.ceil(offerRect.bottom / scale);
            Rect offerCrop = new Rect(left, top, right, bottom);
            // 32 px padding; then only the top edge is kept from the text, with full width and the
            // bottom edge. A top that goes negative is clipped by intersect.
            offerCrop.inset(-32, -32);
            offerCrop.left = 0;
            offerCrop.right = frameWidth;
            offerCrop.bottom = frameHeight;
            if (offerCrop.intersect(0, 0, frameWidth, frameHeight) && !offerCrop.isEmpty()) {
                this.offerRegion = offerCrop;
            }
        }
        // An incomplete read clears the repeat count. After a cropped read, the next pass reads
        // the full frame (mode 1); otherwise it uses offerRegion (mode 2). Once 750 ms have passed
        // since first sight, UnreadOfferRunnable is posted on the main thread.
        if (parsed.size == 2) {
            this.stats.incompleteFrames++;
            this.offerTracker.clear();
            this.lastRegion = null;
            this.cropMode = cropped ? 1 : 2;
            if (now - this.offerFirstSeenTime >= 750L) {
                this.mainHandler.post(new UnreadOfferRunnable(this, timestamp));
                return;
            }
            return;
        }
        this.stats.ocrSuccesses++;
        if (startedNow) {
            this.stats.firstFrameSuccesses++;
        }
        DeliveryDetails delivery = (DeliveryDetails) parsed.extra;
        // A key different from the previous non-empty one means a new offer, so first-seen time
        // restarts and the repeat count is dropped.
        String passengerKey = delivery != null ? delivery.describe() : OfferParser.offerKey((TripDetails) parsed.data);
        if (!this.lastPassengerKey.isEmpty() && !this.lastPassengerKey.equals(passengerKey)) {
            this.offerFirstSeenTime = timestamp;
            this.offerTracker.clear();
        }
        this.lastPassengerKey = passengerKey;
        RecordBuffer tracker = this.offerTracker;
        tracker.getClass();
        int type = parsed.size;
        DeliveryDetails deliveryNow = (DeliveryDetails) parsed.extra;
        // Only passenger reads, and delivery reads with details, are counted. Anything else clears
        // the tracker.
        if (type != 1 && (type != 3 || deliveryNow == null)) {
            tracker.clear();
        } else {
            TripDetails trip = (TripDetails) parsed.data;
            String key;
            if (type == 3) {
                key = deliveryNow.describe();
            } else {
                // The rider rating is part of the key, so a rating change between passes restarts the count.
                key = trip.describe() + ":" + trip.riderRating;
            }
            // On a repeated key, each location's pickup and dropoff text and address are flagged
            // when they equal the previous read's.
            if (key.equals(tracker.data)) {
                RecordBuffer prev = (RecordBuffer) tracker.extra;
                if (prev != null) {
                    TripLocations locs;
                    if (deliveryNow == null) {
                        locs = trip.source;
                    } else {
                        locs = deliveryNow.tip;
                    }
                    DeliveryDetails prevDelivery = (DeliveryDetails) prev.extra;
                    TripLocations prevLocs;
                    if (prevDelivery == null) {
                        prevLocs = ((TripDetails) prev.data).source;
                    } else {
                        prevLocs = prevDelivery.tip;
                    }
                    if (prevLocs == null) {
                        locs.getClass();
                    } else {
                        locs.pickupTextMatches = TripLocations.sameText(locs.pickupText, prevLocs.pickupText);
                        locs.dropoffTextMatches = TripLocations.sameText(locs.dropoffText, prevLocs.dropoffText);
                        locs.pickupAddressMatches = TripLocations.sameText(locs.pickupAddress, prevLocs.pickupAddress);
                        locs.dropoffAddressMatches = TripLocations.sameText(locs.dropoffAddress, prevLocs.dropoffAddress);
                    }
                }
            }
            int count;
            // Example: the first read sets count 1 and stores the key, then falls through to save
            // lastRegion. The next identical read gives count 2 and acts.
            if (key.equals(tracker.data)) {
                count = tracker.size + 1;
            } else {
                count = 1;
            }
            tracker.size = count;
            tracker.data = key;
            tracker.extra = parsed;
            // An offer is acted on only after two consecutive identical reads.
            if (count >= 2) {
                this.lastRegion = null;
                this.offerVisible = false;
                // Delivery offers stop here with a status message, so only passenger offers are
                // scored.
                int finalType = parsed.size;
                if (finalType == 3) {
                    this.stats.lastOffer = "Delivery support is not included in this Uber passenger plan.";
                    return;
                }
                OfferDraft draft;
                if (finalType == 3) {
                    DeliveryDetails deliveryOnly = (DeliveryDetails) parsed.extra;
                    ScoringStrategy strategy = this.activeProfile.deliveryRules;
                    draft = new OfferDraft();
                    draft.delivery = deliveryOnly;
                    OfferParser.scoreOffer(draft, deliveryOnly.pay, deliveryOnly.miles, BigDecimal.valueOf(deliveryOnly.stops), null, strategy);
                } else {
                    TripDetails tripOnly = (TripDetails) parsed.data;
                    ScoringStrategy strategy = this.activeProfile.passengerRules;
                    draft = new OfferDraft();
                    draft.trip = tripOnly;
                    // The trip is scored on pay, hourly + distance as miles and stops + duration
                    // as minutes, as the summary below labels them, plus rider rating and the
                    // profile's passenger rules.
                    OfferParser.scoreOffer(draft, tripOnly.pay, tripOnly.hourly.add(tripOnly.distance), BigDecimal.valueOf(tripOnly.stops + tripOnly.duration), tripOnly.riderRating, strategy);
                }
                DetectionStats counts = this.stats;
                long resultTime = SystemClock.elapsedRealtime();
                counts.getClass();
                // Recommendation and score, hourly and per-mile rates, and any warnings joined on
                // one extra line.
                String detail = draft.recommendation + " — " + OfferParser.formatScore(draft) + "\n$" + OfferParser.formatMoney(draft.grossHourly) + "/hr • $" + OfferParser.formatMoney(draft.dollarsPerMile) + "/mi" + (draft.warnings.isEmpty() ? "" : "\n⚠ " + String.join(" • ", draft.warnings));
                StringBuilder builder = new StringBuilder("Fare: $");
                DeliveryDetails deliveryDetails = draft.delivery;
                String header = builder.append(deliveryDetails == null ? draft.trip.pay : deliveryDetails.pay).append("\n").toString();
                TripDetails trip2 = draft.trip;
                // The score is printed with six decimals, rounded half up.
                String summary = (trip2 != null ? header + "Pickup: " + String.valueOf(trip2.hourly) + " mi / " + String.valueOf(trip2.stops) + " min\nTrip: " + String.valueOf(trip2.distance) + " mi / " + String.valueOf(trip2.duration) + " min\n" : header) + "Total: " + String.valueOf(draft.totalMiles) + " mi / " + String.valueOf(draft.totalMinutes) + " min\nRideScore: " + draft.score.setScale(6, RoundingMode.HALF_UP) + "\n" + detail;
                DeliveryDetails delivery2 = draft.delivery;
                TripLocations locations;
                if (delivery2 == null) {
                    locations = draft.trip.source;
                } else {
                    locations = delivery2.tip;
                }
                String route;
                // No route line when both addresses are missing. If only one is missing, a
                // placeholder takes its place.
                if (locations.pickupAddress == null && locations.dropoffAddress == null) {
                    route = null;
                } else {
                    StringBuilder routeBuilder = new StringBuilder();
                    String pickupAddress = locations.pickupAddress;
                    StringBuilder routeBuilder2 = routeBuilder.append(pickupAddress == null ? "Origin not shown" : pickupAddress).append("  →  ");
                    String dropoffAddress = locations.dropoffAddress;
                    route = routeBuilder2.append(dropoffAddress == null ? "Destination not shown" : dropoffAddress).toString();
                }
                String fullText = route != null ? summary + "\n" + route : summary;
                int generation = this.captureGeneration;
                OfferResultHandler resultHandler = new OfferResultHandler(this, generation, passengerKey, fullText, draft, timestamp);
                ExecutorService executor = AccessManager.executor;
                // Three routes: no trip posts variant 0 with a status message; a valid lease posts
                // variant 1 on the main thread; otherwise AccessCheckTask runs on AccessManager's
                // executor with the user id.
                if (draft.trip == null) {
                    AccessManager.statusMessage = "Delivery access is not included in this Uber passenger plan.";
                    AccessManager.mainHandler.post(new BooleanCallbackTask(resultHandler, 0));
                } else if (AccessManager.hasValidLease(this)) {
                    AccessManager.mainHandler.post(new BooleanCallbackTask(resultHandler, 1));
                } else {
                    Context applicationContext = getApplicationContext();
                    String userId = AccountSession.getUserId(applicationContext);
                    AccessManager.executor.execute(new AccessCheckTask(draft, applicationContext, userId, resultHandler));
                }
                return;
            }
        }
        // Saved for passes that did not act, so the next frame reuses this crop.
        this.lastRegion = new Rect(region);
    }

    /**
     * Increments the generation, then drops the pending image and frame, fares, tracking and crop
     * state. Crop mode returns to 0 and CaptureAction variant 1 is posted on the main thread.
     */
    public final void reset() {
        this.captureGeneration++;
        Image image = this.latestImage;
        if (image != null) {
            image.close();
            this.latestImage = null;
        }
        releaseFrame();
        this.fareResults = new FareResults();
        this.offerTracker.clear();
        this.lastRegion = null;
        this.offerRegion = null;
        this.offerVisible = false;
        this.passCount = 0;
        this.cropMode = 0;
        this.lastOfferTime = 0L;
        this.offerFirstSeenTime = 0L;
        this.lastPassengerKey = "";
        this.mainHandler.post(new CaptureAction(this, 1));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        this.active = false;
        running = false;
        Handler handler = this.mainHandler;
        if (handler != null) {
            handler.removeCallbacks(this.timeoutTask);
        }
        ScoreLogHost source = this.historyLog;
        if (source != null) {
            source.close();
        }
        // Keeps a start-failure message instead of replacing it with "Stopped".
        if (!this.stats.status.startsWith("Monitoring could")) {
            this.stats.status = "Stopped";
        }
        ImageReader reader = this.imageReader;
        if (reader != null) {
            reader.setOnImageAvailableListener(null, null);
        }
        VirtualDisplay display = this.virtualDisplay;
        if (display != null) {
            display.release();
        }
        MediaProjection projection = this.mediaProjection;
        if (projection != null) {
            projection.stop();
        }
        OverlayNotifier notifier = this.statusLogger;
        if (notifier != null) {
            notifier.dismiss();
        }
        Handler recognition = this.recognitionHandler;
        if (recognition != null) {
            // Variant 2 runs on the recognition thread rather than here.
            recognition.post(new CaptureAction(this, 2));
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (!AccountSession.hasSession(this) || !AccessManager.isAccessActive(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent == null || "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (running) {
            return START_NOT_STICKY;
        }
        DetectionStats statsLock = this.stats;
        synchronized (statsLock) {
            // Everything the previous run counted is cleared under the stats lock before a new run
            // starts.
            statsLock.latencies.clear();
            statsLock.resizeCount = 0;
            statsLock.captureHeight = 0;
            statsLock.captureWidth = 0;
            statsLock.sharedContentVisible = true;
            statsLock.latestDraft = null;
            statsLock.capturedFrames = 0L;
            statsLock.incompleteFrames = 0;
            statsLock.firstFrameAttempts = 0;
            statsLock.firstFrameSuccesses = 0;
            statsLock.ocrSuccesses = 0;
            statsLock.ocrAttempts = 0;
            statsLock.overlayShownMs = 0L;
            statsLock.parseDoneMs = 0L;
            statsLock.ocrDoneMs = 0L;
            statsLock.frameStartMs = 0L;
            statsLock.parsingLatencyMs = 0L;
            statsLock.ocrLatencyMs = 0L;
            statsLock.overlayLatencyMs = 0L;
            statsLock.status = "Starting monitoring";
            statsLock.lastOffer = "No offer yet";
        }
        this.mainHandler = new Handler(Looper.getMainLooper());
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // IMPORTANCE_LOW: the notification is shown without sound.
            NotificationChannel channel = new NotificationChannel("monitor", "Screen monitoring", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            // The Stop action sends a STOP intent back to this service, and onStartCommand handles
            // it by stopping.
            PendingIntent stopIntent = PendingIntent.getService(this, 1, new Intent(this, CaptureService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent openIntent = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, "monitor").setContentTitle("GigWisely is monitoring").setContentText("Offline offer recognition • Stop to end capture").setSmallIcon(android.R.drawable.ic_menu_view).setContentIntent(openIntent).addAction(new Notification.Action.Builder(null, "Stop", stopIntent).build()).build();
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.Q) {
                NotificationHelper.startForegroundNotification(this, notification);
            } else {
                startForeground(1, notification);
            }
            this.handlerThread = new HandlerThread("recognition");
            this.handlerThread.start();
            this.recognitionHandler = new Handler(this.handlerThread.getLooper());
            this.statusLogger = new OverlayNotifier(this);
            this.historyLog = new ScoreLogHost(this);
            this.activeProfile = ProfileStore.getActiveProfile(this);
            synchronized (OcrHelper.class) {
                OcrHelper.appContext = getApplicationContext();
            }
            TextRecognizer primary;
            synchronized (AppInitializer.class) {
                AppInitializer.initialize();
                primary = AppInitializer.instance;
            }
            this.recognizer = new ResultHandler(4, primary, new RecognitionExecutor(this, 0));
            MediaProjectionManager projectionManager = getSystemService(MediaProjectionManager.class);
            // The projection is built from the "code" and "data" extras of the starting intent.
            this.mediaProjection = projectionManager.getMediaProjection(intent.getIntExtra("code", 0), (Intent) intent.getParcelableExtra("data"));
            this.mediaProjection.registerCallback(new CaptureCallback(this), this.mainHandler);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // On R and later, the maximum window bounds cover the whole display area and replace
            // the metrics size.
            if (sdkInt >= Build.VERSION_CODES.R) {
                Rect bounds = getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
                width = bounds.width();
                height = bounds.height();
            }
            this.densityDpi = getResources().getConfiguration().densityDpi;
            // RGBA_8888 matches the 4-byte stride that convertImage requires.
            // Up to 4 images can be held at once.
            this.imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 4);
            ImageAvailableHandler availableHandler = new ImageAvailableHandler(this);
            // The listener runs on the recognition thread, the same thread as captureTask.
            this.imageReader.setOnImageAvailableListener(availableHandler, this.recognitionHandler);
            this.stats.captureWidth = width;
            this.stats.captureHeight = height;
            // AUTO_MIRROR mirrors the default display into the reader's surface at the device
            // density.
            this.virtualDisplay = this.mediaProjection.createVirtualDisplay("LorneRel", width, height, this.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.imageReader.getSurface(), null, this.recognitionHandler);
            this.active = true;
            running = true;
            this.stats.status = "Monitoring • waiting for offer";
            // timeoutTask runs 30 s after setup unless onDestroy removes it first.
            this.mainHandler.postDelayed(this.timeoutTask, 30000L);
            OverlayNotifier notifier = this.statusLogger;
            notifier.getClass();
            notifier.showMessage(SystemClock.elapsedRealtime(), "MONITORING READY\nOpen Uber Driver or DoorDash", "STATUS");
            this.recognitionHandler.post(this.captureTask);
        } catch (Exception exception) {
            this.stats.status = "Monitoring could not start: " + String.valueOf(exception.getClass().getSimpleName()) + " " + String.valueOf(exception.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
