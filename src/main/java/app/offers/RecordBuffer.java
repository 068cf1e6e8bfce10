/*
 * Small holder whose three fields are reused for unrelated roles, so the constructor decides which
 * methods work. With the no-arg constructor, data is an Object array of key/value pairs grown by
 * put. With an ImageView, the holder loads the view's image attributes and applies its tint. With
 * a LogRequest, it encodes the request to bytes. As GuardedWork, apply schedules an upload from an
 * UploadJob and a target. Calling a method that does not match the constructor fails on its casts.
 */
package app.offers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import common.DrawableLoader;
import common.LogOptions;

import core.LogRequest;
import core.StyledAttributes;
import core.UploadTarget;

import guard.GuardedWork;

import imagecompat.ImageTinting;

import logging.EventEncoder;
import logging.LogEncoders;
import logging.LogEvent;
import logging.LogInfo;

import registry.Entry;

import styleable.Styleables;

import tint.DrawableTinter;
import tint.DrawableUtil;
import tint.TintSpec;

import upload.UploadJob;

import viewcompat.ViewAttributes;

public final class RecordBuffer
implements GuardedWork
{
    public Object data;
    public Object extra;
    public int size;

    public RecordBuffer() {
        // Room for four key/value pairs before the first growth.
        this.data = new Object[8];
        this.size = 0;
    }

    public RecordBuffer(LogRequest request, int n) {
        this.extra = new LogOptions();
        this.data = request;
        // Initialises the encoder registry that toUtf8Bytes later reads.
        LogEncoders.init();
        this.size = n;
    }

    public RecordBuffer(int n, TripDetails trip, DeliveryDetails delivery) {
        this.size = n;
        this.data = trip;
        this.extra = delivery;
    }

    public RecordBuffer(ImageView imageView) {
        this.size = 0;
        this.data = imageView;
    }

    /**
     * Leaves data and extra null and size 0, and ignores n.
     */
    public RecordBuffer(int n) {
    }

    public final void applyTint() {
        ImageView imageView = (ImageView)this.data;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            DrawableUtil.fixDrawable(drawable);
        }
        // A tint is applied only when the view has a drawable and a TintSpec is set. The view's
        // drawable state is passed so state-dependent tints resolve correctly.
        if (drawable == null) return;
        if (this.extra == null) return;
        DrawableTinter.applyTint(drawable, (TintSpec)this.extra, imageView.getDrawableState());
    }

    public final void loadAttributes(int styleAttr) {
        ImageView imageView = (ImageView)this.data;
        Context context = imageView.getContext();
        int[] attrs = Styleables.IMAGE_VIEW;
        // Style attributes are obtained for the image view with the given default style. They are
        // recorded on the view before use, and the finally block recycles them on every exit,
        // including the early returns.
        StyledAttributes styledAttributes = StyledAttributes.obtain(context, null, attrs, styleAttr);
        ViewAttributes.saveAttributeData(imageView, imageView.getContext(), attrs, null, (TypedArray)styledAttributes.array, styleAttr);
        try {
            Drawable drawable = imageView.getDrawable();
            TypedArray typedArray = (TypedArray)styledAttributes.array;
            int resourceId;
            // A drawable already on the view wins. Otherwise the resource at index 1 is loaded,
            // and -1 means none is set.
            if (drawable == null && (resourceId = typedArray.getResourceId(1, -1)) != -1) {
                drawable = DrawableLoader.load(imageView.getContext(), resourceId);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
            if (drawable != null) {
                DrawableUtil.fixDrawable(drawable);
            }
            if (typedArray.hasValue(2)) {
                ImageTinting.setTintList(imageView, styledAttributes.getColorStateList(2));
            }
            if (!typedArray.hasValue(3)) return;
            // The tint mode is parsed from index 3, with -1 as the default integer and a null
            // fallback mode.
            ImageTinting.setTintMode(imageView, DrawableUtil.parseTintMode(typedArray.getInt(3, -1), null));
            return;
        }
        finally {
            styledAttributes.recycle();
        }
    }

    public final void clear() {
        this.data = null;
        this.size = 0;
        this.extra = null;
    }

    /**
     * Appends a pair without checking for duplicates, so the same key can be stored twice. Growth
     * is 1.5 times plus one, e.g. from 8 slots, a fifth pair needs 10 and gets 13. If that is
     * still too small, capacity becomes twice the highest one bit of needed minus one, e.g. needed
     * 10 gives 16.
     */
    public final void put(String key, Entry value) {
        int count = this.size + 1;
        Object[] objectArray = (Object[])this.data;
        int length = objectArray.length;
        // Keys and values are stored pairwise, so two slots are needed per entry
        int needed = count + count;
        if (needed > length) {
            // A negative needed means the doubled count overflowed int.
            if (needed < 0) {
                throw new AssertionError("cannot store more than MAX_VALUE elements");
            }
            int capacity = length + (length >> 1) + 1;
            if (capacity < needed) {
                int highestOneBit = Integer.highestOneBit(needed - 1);
                capacity = highestOneBit + highestOneBit;
            }
            // A capacity that overflowed to negative is clamped to Integer.MAX_VALUE.
            this.data = Arrays.copyOf(objectArray, capacity < 0 ? Integer.MAX_VALUE : capacity);
        }
        objectArray = (Object[])this.data;
        count = this.size;
        // Pair i is stored with its key at slot 2i and its value at slot 2i+1.
        objectArray[count + count] = key;
        objectArray[count + count + 1] = value;
        this.size = count + 1;
    }

    /**
     * Precondition: built with the LogRequest constructor. The options are marked inactive and not
     * opted in, then attached to the request before encoding. An UnsupportedEncodingException is
     * rethrown as an unchecked UnsupportedOperationException.
     */
    public final byte[] toUtf8Bytes() {
        ((LogOptions)this.extra).active = false;
        LogOptions options = (LogOptions)this.extra;
        options.optedIn = Boolean.FALSE;
        LogInfo info = new LogInfo(options);
        LogRequest request = (LogRequest)this.data;
        request.info = info;
        try {
            LogEncoders.init();
            LogEncoders encoders = LogEncoders.instance;
            LogEvent event = new LogEvent(request);
            EventEncoder builder = new EventEncoder();
            encoders.configure(builder);
            // The encoder doing the work gets copies of the configured maps, kept apart from the
            // builder's own maps.
            return new EventEncoder(new HashMap(builder.objectEncoders), new HashMap(builder.valueEncoders), builder.fallbackEncoder).encode(event);
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            throw new UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", unsupportedEncodingException);
        }
    }

    @Override
    public final Object apply() {
        ((UploadJob)this.data).scheduler.schedule((UploadTarget)this.extra, this.size + 1, false);
        return null;
    }
}
