/*
 * Handles several unrelated jobs in one class; the int kind set by each constructor decides what
 * primary and secondary hold, and each method casts them to the types its own constructor stored.
 * The main path is text recognition. processImage picks price and slot blocks from a recognised
 * frame. cropAndRecognize then walks them by blockIndex, cutting each block out of the bitmap,
 * upscaling it and handing it to an asynchronous recognizer whose continuation receives the
 * indices needed to resume. Other roles cover emoji editing, discovering transport backends from
 * service metadata, reading stored events with their metadata, building tagged specs, and failing
 * registered listeners with a status.
 */
package app.ocr;

import app.offers.RecognitionRetryStep;
import app.offers.BlockReadingStep;
import app.offers.RecognizedOffer;
import app.offers.OcrHelper;
import app.offers.TripTimePattern;
import app.offers.BoundsExtractor;
import app.offers.TextRecognizer;
import app.offers.RecognitionExecutor;
import app.offers.OfferParser;
import app.offers.OcrResultFilter;
import api.Settings;
import api.StatusException;
import transport.BackendContextFactory;
import backends.TimeSource;
import backends.TimeSourceProvider;
import client.ClientFactory;
import client.VisionClient;
import collect.MetadataCollector;
import collection.IndexedSet;
import common.Results;
import common.SessionState;
import common.Startup;
import descriptors.FieldSpec;
import encoding.PayloadEncoding;
import eventstore.EventStore;
import eventstore.MetadataEntry;
import eventstore.StoreFunction;
import eventstore.StoredEvent;
import factories.CallbackTask;
import factories.SpanFactory;
import flatbuffer.FlatTable;
import fontload.TypefaceOutcome;
import inject.Provider;
import inject.InstanceFactory;
import app.immutable.TextLayoutUtil;
import lifecycle.OwnerCallback;
import options.LoggingOptions;
import proto.AuthStatus;
import proto.ProtoTag;
import app.text.TextElement;
import app.text.FrameSource;
import recognition.Line;
import repo.EmojiRepository;
import repo.UploadStore;
import support.Availability;
import support.ComponentStore;
import guard.GuardedWork;
import tasks.CompletionListener;
import tasks.ExposureCheck;
import tasks.TaskSource;
import text.GlyphConstants;
import text.GlyphTester;
import transport.EventBuilder;
import transport.EventContext;
import transport.EventRecord;
import transport.PostedTask;
import transport.QueryCallback;
import widget.AppEditText;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextPaint;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import androidx.emoji2.text.s_2;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Multi-purpose handler; {@link #kind} selects the role and the two fields hold its state. */
public final class ResultHandler implements Provider, GuardedWork, StoreFunction, CompletionListener {
    /**
     * Fixed by the constructor that ran; a method called on a handler of another kind fails with
     * ClassCastException at its first cast of primary or secondary.
     */
    public final int kind;
    /**
     * Meaning depends on kind: the edit text for kind 0, the tag name for kind 11, the string list
     * for kind 12, and the recognizer for the OCR methods.
     */
    public Object primary;
    public Object secondary;

    public ResultHandler(int kind, Object primary, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    public ResultHandler(int kind, Object primary) {
        this.kind = kind;
        secondary = null;
        this.primary = primary;
    }

    /**
     * Leaves primary and secondary null; the flag argument is not stored.
     */
    public ResultHandler(int kind, boolean v) {
        this.kind = kind;
    }

    /**
     * The argument order is secondary, primary, kind, which is the reverse of the three-argument
     * constructor.
     */
    public ResultHandler(Object secondary, Object primary, int kind, boolean v) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Three conditions must hold. Group 1 is present or the match is not preceded by hours text,
     * group 1 is present whenever hoursRequired is set, and the parsed minutes reach minMinutes.
     * With hoursRequired false and minMinutes 5, a match without group 1 and no hours before it
     * passes at 12 minutes but fails at 3.
     */
    public static boolean matchesWithinRange(String text, Matcher m,
                                             boolean hoursRequired, int minMinutes) {
        return (m.group(1) != null || !OfferParser.precededByHours(m.start(), text)) &&
                (!hoursRequired || m.group(1) != null) &&
                OfferParser.parseDurationMinutes(m) >= minMinutes;
    }

    /**
     * Kind 13 keeps a SparseIntArray and Availability.INSTANCE. Kind 15 keeps a list and an
     * AtomicInteger. Every other kind gets two synchronized weak-keyed maps, which are the
     * listener maps notifyResults and onComplete work on.
     */
    public ResultHandler(int kind) {
        this.kind = kind;
        switch (kind) {
            case 13: {
                final Availability availability = Availability.INSTANCE;
                primary = new SparseIntArray();
                secondary = availability;
                return;
            }
            case 15: {
                primary = new ArrayList();
                // The remaining objects are constructed but not kept.
                new ComponentStore();
                new CopyOnWriteArrayList();
                secondary = new AtomicInteger();
                Collections.synchronizedMap(new HashMap());
                Collections.synchronizedMap(new HashMap());
                Collections.synchronizedMap(new HashMap());
                new OwnerCallback(this);
                new CopyOnWriteArrayList();
                new ArrayDeque();
                new PostedTask(8, this);
                return;
            }
            default:
                // Weak keys let a listener entry disappear once nothing else references its key.
                // Each synchronizedMap wrapper is also its own lock, which notifyResults takes
                // before copying.
                primary = Collections.synchronizedMap(new WeakHashMap());
                secondary = Collections.synchronizedMap(new WeakHashMap());
                return;
        }
    }

    /**
     * Fields are assigned before Startup.check() runs, so the handler is fully set up even if that
     * call throws.
     */
    public ResultHandler(QueryCallback scheduledJob) {
        kind = 18;
        secondary = new SessionState();
        primary = scheduledJob;
        Startup.check();
    }

    public ResultHandler(Context c) {
        kind = 20;
        // Starts at -1, a value outside any valid count or timestamp, so later code can tell it
        // has not been set yet.
        secondary = new AtomicLong(-1);
        primary = new VisionClient(c, VisionClient.API, new LoggingOptions("mlkit:vision"), Settings.DEFAULT);
    }

    /**
     * Tags of up to 23 characters are accepted; a 24-character name throws before any field is
     * set. Such a handler is filled by putComponent and turned into a FieldSpec by build.
     */
    public ResultHandler(String name) {
        kind = 11;
        if (name.length() > 23) {
            throw new IllegalArgumentException(
                String.format(
                    "tag \"%s\" is longer than the %d character maximum",
                    new Object[] { name, 23 }
                )
            );
        }
        primary = name;
        secondary = null;
    }

    public ResultHandler(androidx.fragment.app.c_2 parentFragment) {
        kind = 1;
        primary = parentFragment;
        secondary = new IndexedSet(0);
    }

    /**
     * The third argument is not kept; only the factory and the backend name are stored.
     */
    public ResultHandler(String backendName,
                         ClientFactory factory,
                         ComponentStore ignored) {
        kind = 7;
        primary = factory;
        secondary = backendName;
    }

    /**
     * Hooks emoji handling into the edit text. The watcher listens to text changes, and every edit
     * text shares one editable factory, which is created on first use.
     */
    public ResultHandler(AppEditText editText) {
        kind = 0;
        primary = editText;

        EmojiTextWatcher watcher = new EmojiTextWatcher(editText);
        secondary = watcher;

        editText.addTextChangedListener(watcher);

        // Double-checked locking: the outer test avoids the lock once the factory exists, and the
        // inner test stops two racing threads from each creating one.
        if (EmojiEditableFactory.instance == null) {
            synchronized (EmojiEditableFactory.LOCK) {
                if (EmojiEditableFactory.instance == null) {
                    EmojiEditableFactory factory = new EmojiEditableFactory();
                    try {
                        // Passing false loads the class without running its static initialisers.
                        // If the lookup fails, the error is swallowed and the factory is still
                        // published.
                        EmojiEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher",
                                false, EmojiEditableFactory.class.getClassLoader());
                    } catch (Throwable t) {
                        // ignore
                    }
                    EmojiEditableFactory.instance = factory;
                }
            }
        }
        editText.setEditableFactory(EmojiEditableFactory.instance);
    }

    /**
     * The span factory argument is not kept; secondary holds the factory that hasEmojiGlyph later
     * casts back.
     */
    public ResultHandler(EmojiRepository metadataRepo, SpanFactory spanFactory,
                         androidx.emoji2.text.d_2 factory) {
        kind = 14;
        this.primary = metadataRepo;
        this.secondary = factory;
    }

    /**
     * appendPair fills primary, and toString for kind 12 prints the supervisor's simple class name
     * followed by those pairs.
     */
    public ResultHandler(Object supervisor) {
        kind = 12;
        secondary = supervisor;
        primary = new ArrayList();
    }

    /**
     * Deletes a whole span in one key press. With the cursor at 6 and a span over 4..6, a backward
     * delete removes 4..6 and returns true. A forward delete at the same spot only qualifies for a
     * span starting at 6 or strictly containing it.
     */
    public static boolean deleteSpanAtCursor(Editable text, KeyEvent event, boolean forward) {
        // Any held modifier such as Shift leaves the key unhandled here.
        if (!KeyEvent.metaStateHasNoModifiers(event.getMetaState())) {
            return false;
        }
        final int start = Selection.getSelectionStart(text);
        final int end = Selection.getSelectionEnd(text);
        // -1 means there is no selection, and unequal ends mean a range is selected; only a plain
        // cursor is handled.
        if (start == -1 || end == -1 || start != end) {
            return false;
        }
        final s_2[] spans = text.getSpans(start, end, s_2.class);
        if (spans != null && spans.length > 0) {
            for (s_2 span : spans) {
                final int spanStart = text.getSpanStart(span);
                final int spanEnd = text.getSpanEnd(span);
                if ((forward && spanStart == start) || (!forward && spanEnd == start) ||
                        (start > spanStart && start < spanEnd)) {
                    // Only the first qualifying span is removed, and the true result reports that
                    // the key was consumed.
                    text.delete(spanStart, spanEnd);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks that a minutes-only reading agrees with matchText. The string checks run first, so
     * the costlier OCR of the bitmap only happens when they pass. The OCR text must then also be a
     * minutes-only reading.
     */
    public static boolean matchesReading(Bitmap bmp, String text, String matchText) {
        final Matcher m = TripTimePattern.minutesPattern.matcher(text);
        if (!m.matches() || OfferParser.DURATION_PATTERN.matcher(text).find()) {
            return false;
        }
        final String ocrTripText = OcrHelper.recognize(bmp);
        final Matcher ocrTripTimeMatcher = TripTimePattern.minutesPattern.matcher(ocrTripText);
        if (!ocrTripTimeMatcher.matches() ||
                !TripTimePattern.minutesPattern.matcher(text).matches() ||
                OfferParser.DURATION_PATTERN.matcher(text).find()) {
            return false;
        }
        final Matcher matchTime = OfferParser.DURATION_PATTERN.matcher(matchText);
        if (!matchTime.find() || matchTime.group(1) != null) {
            return false;
        }
        final int matchTotalMin = OfferParser.parseDurationMinutes(matchTime);
        // The distance is compared later with compareTo rather than equals, so 2.5 and 2.50 count
        // as the same value despite their different scales.
        final BigDecimal matchDistance = OfferParser.parseDecimal(matchTime.group(4));
        // matchText must contain exactly one duration, and its minutes must equal the number
        // read from the bitmap.
        if (matchTime.find() ||
                matchTotalMin != Integer.parseInt(ocrTripTimeMatcher.group(1))) {
            return false;
        }
        // The OCR text must hold exactly one duration, with no group 1 and no hours before it. Its
        // minutes must equal matchText's, and its distance must equal matchText's distance.
        final Matcher ocrTime = OfferParser.DURATION_PATTERN.matcher(ocrTripText);
        return ocrTime.find() &&
                ocrTime.group(1) == null &&
                !OfferParser.precededByHours(ocrTime.start(), ocrTripText) &&
                OfferParser.parseDurationMinutes(ocrTime) == matchTotalMin &&
                OfferParser.parseDecimal(ocrTime.group(4)).compareTo(matchDistance) == 0 &&
                !ocrTime.find();
    }

    /**
     * Returns the full duration text only when text contains exactly one duration that passes
     * matchesWithinRange. Its distance must also equal the number inside "( … mi" in matchText; in
     * every other case the result is null.
     */
    public static String extractDistance(String text, String matchText,
                                         boolean hoursRequired, int minMinutes) {
        final Matcher m = OfferParser.DURATION_PATTERN.matcher(text);
        if (!m.find() || !matchesWithinRange(text, m, hoursRequired, minMinutes)) {
            return null;
        }
        final String total = m.group();
        final BigDecimal ocrDist = OfferParser.parseDecimal(m.group(4));
        if (m.find()) {
            return null;
        }
        // The distance in parentheses before "mi" must equal the recognised one.
        final Matcher mixedMatch = Pattern.compile("\\(\\s*(\\d{1,3}(?:[.,]\\d{1,2})?)\\s*mi",
                Pattern.CASE_INSENSITIVE).matcher(matchText);
        return mixedMatch.find() &&
                ocrDist.compareTo(OfferParser.parseDecimal(mixedMatch.group(1))) == 0 ?
                total : null;
    }

    /** Upscaling factors per retry of the crop step. */
    private static final int[] CROP_SCALES =
            new int[] { 3, 2, 4 };
    /**
     * SCALE_FACTORS is indexed by retryIndex in scaleAndRecognize, so only retries 0 to 3 are
     * valid there; 0.75 shrinks rather than enlarges. CROP_SCALES plays the same role in
     * cropAndRecognize, where retries 0 to 2 give ×3, ×2 and ×4.
     */
    private static final float[] SCALE_FACTORS = { 1.5f, 2.0f, 0.75f, 1.0f };

    /**
     * Builds a new BackendContextFactory on every call from the factory's stored context and a
     * fresh TimeSource from the provider.
     */
    @Override
    public Object get() {
        final Context context = (Context)((InstanceFactory)primary).instance;
        final TimeSource timeSource = (TimeSource)((TimeSourceProvider)secondary).get();
        return new BackendContextFactory(context, timeSource);
    }

    /**
     * The listener maps live on the handler held in secondary; removing this task from it stops a
     * later notifyResults there from failing it again.
     */
    @Override
    public void onComplete(ExposureCheck exposureCheck) {
        ((Map)((ResultHandler)secondary).secondary).remove((TaskSource)primary);
    }

    /**
     * Adds one "name=value" string, so appendPair(42, "id") adds "id=42" and a null value gives
     * "id=null".
     */
    public void appendPair(Object value, String name) {
        ((ArrayList) primary).add(name + "=" + value);
    }

    /**
     * Copies the attributes into a new unmodifiable map, so later putComponent calls on this
     * handler do not change a FieldSpec already built. With no attributes the result holds an
     * empty map.
     */
    public FieldSpec build() {
        final Map attributes;
        if (secondary == null) {
            attributes = Collections.emptyMap();
        } else {
            attributes = Collections.unmodifiableMap(new HashMap<>((HashMap) secondary));
        }
        return new FieldSpec((String)primary, attributes);
    }

    /**
     * The handler created here has kind 6 and carries the store and context in the fields that
     * queryEvents casts them from.
     */
    @Override
    public Object apply() {
        final EventStore store = ((UploadStore)primary).eventStore;
        return store.runInTransaction(
                new ResultHandler(6, store, (EventContext)secondary));
    }

    /**
     * The flag-to-class map is built on the first call and cached in secondary. For example,
     * metadata key "backend:pkg.MyFactory" with value "cct, x" maps both cct and x to
     * pkg.MyFactory.
     */
    public CctBackendFactory findBackendFactory(final String flag) {
        if (secondary == null) {
            final Context appContext = (Context)primary;

            BaseBundle metaData;
            try {
                PackageManager pm = appContext.getPackageManager();
                // Each way the metadata can be missing is logged and leads to an empty map rather
                // than an exception.
                if (pm == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.");
                    metaData = null;
                } else {
                    ComponentName component = new ComponentName(appContext,
                            TransportBackendDiscovery.class);
                    ServiceInfo si = pm.getServiceInfo(component, PackageManager.GET_META_DATA);
                    if (si == null) {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
                        metaData = null;
                    } else {
                        metaData = si.metaData;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("BackendRegistry", "Application info not found.");
                metaData = null;
            }
            final Map<String, String> map;
            if (metaData == null) {
                Log.w("BackendRegistry",
                    "Could not retrieve metadata, returning empty list of transport backends.");
                map = Collections.emptyMap();
            } else {
                map = new HashMap<>();

                // Strip all keys with the expected prefix
                // and gather into the map.
                for (final String key : metaData.keySet()) {
                    final Object value = metaData.get(key);
                    if (value instanceof String && key.startsWith("backend:")) {
                        // A limit of -1 keeps trailing empty pieces, such as the one after "a,b,";
                        // the isEmpty check then drops them along with blank pieces.
                        final String[] parts = ((String) value).split(",", -1);
                        for (String part : parts) {
                            final String flagTrimmed = part.trim();
                            if (!flagTrimmed.isEmpty()) {
                                // substring(8) removes the eight-character "backend:" prefix. If
                                // two keys list the same flag, the key visited last wins.
                                map.put(flagTrimmed, key.substring(8));
                            }
                        }
                    }
                }
            }
            // Caching the map even when it is empty means metadata is read once, and later lookups
            // never query the package manager again.
            secondary = map;
        }

        final String className = (String)((Map)secondary).get(flag);
        if (className == null) {
            return null;
        }

        try {
            final Class<? extends CctBackendFactory> cls =
                    Class.forName(className).asSubclass(CctBackendFactory.class);
            // Needs a no-argument constructor. Each failure below is logged and leads to the null
            // return.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException cnfe) {
            Log.w("BackendRegistry", "Class " + className + " is not found.", cnfe);
        } catch (IllegalAccessException iae) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", iae);
        } catch (InstantiationException ie) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", ie);
        } catch (NoSuchMethodException nsme) {
            Log.w("BackendRegistry", "Could not instantiate " + className, nsme);
        } catch (InvocationTargetException ite) {
            Log.w("BackendRegistry", "Could not instantiate " + className, ite);
        }
        return null;
    }

    /**
     * Loads up to loadBatchSize events for the context and attaches each event's metadata. An
     * unknown context skips the event query, leaving the list empty.
     */
    @Override
    public Object queryEvents(Object arg) {
        final SQLiteDatabase db = (SQLiteDatabase) arg;

        final PayloadEncoding encoding = EventStore.DEFAULT_ENCODING;

        EventStore store = (EventStore) primary;
        ArrayList<StoredEvent> events = new ArrayList<>();
        EventContext context = (EventContext) secondary;
        Long id = EventStore.getContextId(db, context);
        if (id != null) {
            EventStore.readCursor(db.query("events",
                    new String[]{"_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload",
                    "code", "inline"}, "context_id = ?", new String[]{id.toString()},
                    null, null, null, String.valueOf(store.config.loadBatchSize)),
                    new QueryCallback(store, events, context));
        }

        // Collect all event metadata
        final HashMap<Long, Set<MetadataEntry>> eventIdToMetadata = new HashMap<>();
        // Events with ids 3, 7 and 9 produce "event_id IN (3,7,9)", so all their metadata is
        // fetched in one query.
        final StringBuilder metadataQuery = new StringBuilder("event_id IN (");
        for (int i = 0; i < events.size(); i++) {
            metadataQuery.append(events.get(i).id);
            if (i < events.size() - 1) {
                metadataQuery.append(',');
            }
        }
        metadataQuery.append(')');
        final Cursor metadataCursor =
            db.query("event_metadata", new String[]{"event_id", "name", "value"}, metadataQuery.toString(), null,
                null, null, null);
        EventStore.readCursor(metadataCursor, new MetadataCollector(eventIdToMetadata));

        // Stitch metadata and events together
        final ListIterator<StoredEvent> it = events.listIterator();
        while (it.hasNext()) {
            final StoredEvent event = it.next();
            if (!eventIdToMetadata.containsKey(event.id)) {
                continue;
            }
            // The event is rebuilt through toBuilder instead of being changed, and the new
            // StoredEvent keeps the same id and context.
            final EventBuilder builder = event.event.toBuilder();
            final long eventId = event.id;
            for (MetadataEntry metadata : eventIdToMetadata.get(eventId)) {
                builder.addMetadata(metadata.key, metadata.value);
            }
            it.set(new StoredEvent(eventId, event.context, builder.build()));
        }
        return events;
    }

    /**
     * Tests whether the characters from index to end render as one glyph.
     */
    public boolean hasEmojiGlyph(CharSequence sequence, int index, int end,
                                 androidx.emoji2.text.l_2 metadata) {
        if (metadata.c == 0) {
            final androidx.emoji2.text.d_2 factory = (androidx.emoji2.text.d_2)secondary;

            final FlatTable item = metadata.c();
            final int offset = item.fieldOffset(8);
            if (offset != 0) {
                item.buffer.getShort(offset + item.position);
            }

            ThreadLocal<StringBuilder> tlStringBuilder = androidx.emoji2.text.d_2.b;
            if (tlStringBuilder.get() == null) {
                tlStringBuilder.set(new StringBuilder());
            }
            final StringBuilder sb = tlStringBuilder.get();
            // The builder is per thread and reused, so it must be cleared before the characters
            // from index up to end (exclusive) are copied in.
            sb.setLength(0);

            while (index < end) {
                sb.append(sequence.charAt(index));
                index++;
            }

            final TextPaint tp = factory.a;
            final String emojiStr = sb.toString();
            int i = GlyphConstants.LEVEL;
            // The test runs only while metadata.c is 0; it stores 2 when the glyph exists and 1
            // otherwise, so later calls reuse the stored answer.
            metadata.c = GlyphTester.hasGlyph(tp, emojiStr) ? 2 : 1;
        }
        return metadata.c == 2;
    }

    /**
     * Both outcomes are posted through the handler in secondary rather than invoked directly, so
     * the callback runs on that handler's thread. Result code 0 delivers the typeface, and any
     * other code delivers the code.
     */
    public void postResult(TypefaceOutcome outcome) {
        int resultCode = outcome.resultCode;
        final Handler mainHandler = (Handler)secondary;
        final FontCallback callback = (FontCallback)primary;

        if (resultCode == 0) {
            mainHandler.post(new CallbackTask(9, callback, outcome.typeface));
        } else {
            mainHandler.post(new PostedTask(callback, resultCode));
        }
    }

    /**
     * Re-reads selected regions only when the offer parse has size 2, hours appear, or a "long
     * trip" phrase is present. Otherwise it completes at once with the text as recognised.
     */
    public ExposureCheck processImage(Bitmap bitmap, FrameSource input) {
        final String text = TextLayoutUtil.buildText(input, Collections.emptyMap());
        final MathContext mathContext = OfferParser.MATH_CONTEXT;
        // Case-insensitive and whitespace-tolerant, so "Long  trip" and "LONGTRIP" both match.
        final Pattern longTripPattern = Pattern.compile(
                "(?i)\\blong\\s*trip\\b");
        final boolean hasLongTrip = longTripPattern.matcher(text).find();
        if (OfferParser.parseOffer(text).size == 2 ||
                OfferParser.HOURS_PATTERN.matcher(text).find() ||
                hasLongTrip) {
            final ArrayList<TextElement> slotBlocks = new ArrayList<>();
            final ArrayList<TextElement> priceBlocks = new ArrayList<>();

            final List<TextElement> filteredBlocks = TextLayoutUtil.filterBlocks(input);
            for (final TextElement block : filteredBlocks) {
                final String lowercase = block.getText().toLowerCase(Locale.US);
                // slot block: a "(... mi)" part together with minutes or hours
                if (Pattern.compile("mi\\s*\\)", Pattern.CASE_INSENSITIVE)
                        .matcher(lowercase).find() && lowercase.contains("(") &&
                        (lowercase.contains("min") ||
                                OfferParser.HOURS_PATTERN
                                        .matcher(lowercase)
                                        .find())) {
                    slotBlocks.add(block);
                }
                // Takes only the first dollar block that PRICE_PATTERN does not already match, so
                // at most one enters here.
                if (lowercase.contains("$") &&
                        !OfferParser.PRICE_PATTERN.matcher(lowercase).find() &&
                        priceBlocks.size() < 1) {
                    priceBlocks.add(block);
                }
            }

            // Slot blocks are ordered by the key BoundsExtractor(1) reads, then added while fewer
            // than three blocks are queued. A block is added when it has no duration, when it
            // shows hours, or when it is the last one on a long trip.
            slotBlocks.sort(Comparator.comparingInt(new BoundsExtractor(1)));
            for (int i = 0; i < slotBlocks.size() && priceBlocks.size() < 3; i++) {
                final TextElement block = slotBlocks.get(i);
                final String blockText = block.getText();
                if ((!OfferParser.DURATION_PATTERN.matcher(blockText).find()) ||
                        OfferParser.HOURS_PATTERN.matcher(blockText).find() ||
                        (hasLongTrip && i == slotBlocks.size() - 1)) {
                    priceBlocks.add(block);
                }
            }
            // Starts the block walk at block 0 and retry 0, with an empty map for the re-read
            // texts.
            return cropAndRecognize(bitmap, input, priceBlocks, new HashMap<>(), 0, 0);
        }
        return Results.completed(new RecognizedOffer(input, text));
    }

    /**
     * Handles one block per call and moves on by calling itself with blockIndex + 1 and retry 0.
     * Once the index passes the last block, it builds the final text with priceQueryHits
     * substituted.
     */
    public ExposureCheck cropAndRecognize(final Bitmap bitmap, final FrameSource input,
                                          final ArrayList<TextElement> priceBlocks,
                                          final HashMap<TextElement, String> priceQueryHits,
                                          final int blockIndex, final int retryIndex) {
        if (blockIndex >= priceBlocks.size()) {
            return Results.completed(new RecognizedOffer(input, TextLayoutUtil.buildText(input, priceQueryHits)));
        }
        final TextElement priceBlock = priceBlocks.get(blockIndex);
        // Works on a copy so that widening the crop never changes the block's own bounds.
        final Rect priceBlockBounds = priceBlock.bounds == null ?
                null : new Rect(priceBlock.bounds);
        if (priceBlockBounds == null) return cropAndRecognize(bitmap, input, priceBlocks,
                priceQueryHits, blockIndex + 1, 0);

        final String offerText = TextLayoutUtil.buildText(input, Collections.emptyMap());
        final MathContext mathContext = OfferParser.MATH_CONTEXT;
        final Pattern longTripFinder = Pattern.compile(
                "(?i)\\blong\\s*trip\\b");
        // Reference equality restricts the long-trip treatment to the final queued block.
        final boolean isLongTrip =
                longTripFinder.matcher(offerText).find() &&
                        priceBlocks.get(blockIndex) == priceBlocks.get(priceBlocks.size() - 1);

        final String blockContent = priceBlock.getText();
        final boolean hasHours = OfferParser.HOURS_PATTERN.matcher(blockContent).find();
        final boolean isDollarPart = priceBlock.getText().contains("$") &&
                !OfferParser.PRICE_PATTERN.matcher(priceBlock.getText()).find();
        final boolean followsStop = priceBlock.getText().toLowerCase(Locale.US).contains("stop");
        List<Line> priceElements;
        synchronized (priceBlock) {
            priceElements = priceBlock.words;
        }

        // Start the crop at the element before the first "min" element.
        int minBoundary = 0;
        // Plain minute blocks are cropped from the number before "min". For words "(3.2", "mi)",
        // "12" and "min", the left edge moves to the left of "12" and the distance part is
        // dropped.
        if (!isDollarPart && !followsStop && !hasHours && !isLongTrip) {
            boolean foundMin = false;
            while (!foundMin && minBoundary < priceElements.size()) {
                final Line element = priceElements.get(minBoundary);
                if (element.text().toLowerCase(Locale.US).startsWith("min")) {
                    foundMin = true;
                    if (minBoundary > 0 && priceElements.get(minBoundary - 1).bounds != null) {
                        priceBlockBounds.left = priceElements.get(minBoundary - 1).bounds.left;
                    }
                }
                minBoundary++;
            }
        }

        if (hasHours || isLongTrip) {
            boolean moved = false;
            for (int i = 0; i < priceElements.size(); i++) {
                final String elementText = priceElements.get(i).text();
                // An hours unit is "hour", "hours", "hr" or "hrs" in any case. A lone "h" also
                // counts when the word before it is made only of digits or the letters I, l or |.
                final boolean isHoursUnit = elementText.matches(
                        "(?i)(?:hours?|hrs?)") ||
                        (elementText.equalsIgnoreCase("h") && i > 0 &&
                                priceElements.get(i - 1)
                                        .text()
                                        .matches("[0-9Il|]+"));
                if (OfferParser.HOURS_PATTERN
                        .matcher(elementText)
                        .find() || isHoursUnit) {
                    final Line label = priceElements.get(i);
                    final Line prevElem = isHoursUnit && i > 0 &&
                            priceElements.get(i - 1).text().matches("[0-9Il|]+") ?
                            priceElements.get(i - 1) : label;
                    if (prevElem.bounds != null) {
                        final int labelLeft = prevElem.bounds.left;
                        // A later retry starts the crop further left: by 0, half the word height,
                        // or the full height. A label at left 200 with height 30 gives 200, 185
                        // and 170 for retries 0, 1 and 2, clamped at 0.
                        final int charWidth = retryIndex == 0 ? 0 :
                                (retryIndex == 1 ?
                                        prevElem.bounds.height() / 2 : prevElem.bounds.height());
                        priceBlockBounds.left = Math.max(0,
                                labelLeft - charWidth);
                        moved = true;
                        break;
                    }
                }
            }
            if (!moved) {
                // no hours label with bounds: widen to the left by a multiple of the block height
                priceBlockBounds.left = Math.max(0, priceBlockBounds.left -
                        ((retryIndex + 1) * priceBlockBounds.height()));
            }
        }

        // The negative inset grows the box by 8 px on each side. intersect then clips it to the
        // bitmap, and a box entirely outside the bitmap skips this block.
        priceBlockBounds.inset(-8, -8);
        if (!priceBlockBounds.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return cropAndRecognize(bitmap, input, priceBlocks, priceQueryHits, blockIndex + 1, 0);
        }

        // Bounds of 100×30 at retry 0 use scale 3, giving a 348×138 bitmap whose inner 300×90 area
        // receives the filtered, upscaled crop.
        final int scale = CROP_SCALES[retryIndex];
        // scaled crop with a 24px white border on each side
        final Bitmap cropped = Bitmap.createBitmap(priceBlockBounds.width() * scale + 48,
                priceBlockBounds.height() * scale + 48, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(cropped);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, priceBlockBounds,
                new Rect(24, 24, cropped.getWidth() - 24,
                        cropped.getHeight() - 24),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Recognition runs asynchronously on the executor in secondary. BlockReadingStep receives
        // the block, its indices, flags, final bounds and the crop, which is the state needed to
        // resume the walk.
        return ((TextRecognizer) primary).recognize(cropped)
                .continueWith(
                        (RecognitionExecutor)secondary,
                        new BlockReadingStep(this, isDollarPart, priceBlock, priceQueryHits,
                                bitmap, input, priceBlocks, blockIndex, retryIndex, hasHours,
                                isLongTrip,
                                priceBlockBounds, followsStop, offerText, cropped)
                );
    }

    /**
     * Unlike cropAndRecognize, this scales the user rectangle with no border. Bounds of 200×50
     * give 300×75 at retry 0 and 150×38 at retry 2, since 37.5 rounds up. The result passes
     * through OcrResultFilter and then RecognitionRetryStep on the same executor.
     */
    public ExposureCheck scaleAndRecognize(final Bitmap bitmap,
                                           final FrameSource input, final Rect userBounds,
                                           final int retryIndex) {
        final float scale = SCALE_FACTORS[retryIndex];
        final int width = Math.round(userBounds.width() * scale);
        final int height = Math.round(userBounds.height() * scale);
        final Bitmap bmpscaled = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmpscaled);
        canvas.drawBitmap(bitmap, userBounds,
                new Rect(0, 0, bmpscaled.getWidth(), bmpscaled.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return ((TextRecognizer) primary).recognize(bmpscaled)
                .continueWith((RecognitionExecutor)secondary,
                        new OcrResultFilter(this, false, bmpscaled))
                .continueWith((RecognitionExecutor)secondary,
                        new RecognitionRetryStep(this, bmpscaled, input,
                                                 retryIndex, bitmap, userBounds));
    }

    /**
     * Creates the attribute map on first use. Entries are keyed by ProtoTag.class, so a second
     * call replaces the first status rather than adding to it.
     */
    public void putComponent(AuthStatus authStatus) {
        if (secondary == null) {
            secondary = new HashMap();
        }
        ((HashMap)secondary).put(ProtoTag.class, authStatus);
    }

    /**
     * Each map is copied under its own lock, so listeners run without any lock held and may remove
     * themselves, as onComplete does, without disturbing the loop.
     */
    public void notifyResults(boolean listenerRemoval, final Status status) {
        final HashMap<Object, Boolean> resultListenersCopy;
        synchronized (primary) {
            resultListenersCopy = new HashMap<>((Map<Object, Boolean>)primary);
        }
        final HashMap<TaskSource, Boolean> statusListenersCopy;
        synchronized (secondary) {
            statusListenersCopy = new HashMap<>((Map<TaskSource, Boolean>)secondary);
        }
        for (Map.Entry<Object, Boolean> entry :
                resultListenersCopy.entrySet()) {
            if (!listenerRemoval && !entry.getValue()) {
                continue;
            }
            // entries of this map cannot be notified here
            throw new ClassCastException();
        }
        for (Map.Entry<TaskSource, Boolean> entry :
                statusListenersCopy.entrySet()) {
            // When listenerRemoval is false, only entries whose value is true are notified.
            if (!listenerRemoval && !entry.getValue()) {
                continue;
            }
            final TaskSource listener = entry.getKey();
            // Each selected listener fails with a StatusException wrapping the given status.
            listener.fail(new StatusException(status));
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 12 -> {
                // Kind 12 prints the supervisor's simple class name and the stored pairs, for
                // example "Name{id=42, x=7}"; an empty list gives "Name{}".
                final StringBuilder sb = new StringBuilder(100);
                sb.append(secondary.getClass().getSimpleName()).append('{');
                final ArrayList<String> parts = (ArrayList<String>)primary;
                final int size = parts.size();
                for (int i = 0; i < size; ++i) {
                    sb.append(parts.get(i));
                    if (i < size - 1) {
                        sb.append(", ");
                    }
                }
                sb.append('}');
                return sb.toString();
            }
            case 15 -> {
                // Identifies the handler by its identity hash in hex.
                final StringBuilder sb = new StringBuilder(128);
                sb.append("FragmentManager{")
                        .append(Integer.toHexString(System.identityHashCode(this)))
                        .append(" in ").append("null").append("}}");
                return sb.toString();
            }
            default -> {
                return super.toString();
            }
        }
    }
}
