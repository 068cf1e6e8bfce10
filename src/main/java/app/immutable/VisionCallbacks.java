/*
 * Implements several callback interfaces in one class, and type chooses the behavior where it
 * matters. BarcodeModuleInitializer keeps a shared INSTANCE of type 0, and ModuleComponentFactory
 * makes one of type 9. The pipeline callbacks ignore their arguments: each initializer returns a
 * handle of 1, and each process call returns the serialized default PipelineResult. create and
 * apply switch on type.
 */
package app.immutable;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.d4;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.j3;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import components.Clock;
import components.ComponentContainer;

import functions.MappingFunction;

import ocr.RecognizedText;
import app.text.TextElement;

import pipeline.PipelineResult;

import platform.VersionComponent;
import platform.VersionPublisher;

import recognition.TextData;
import recognition.ValueProvider;

import scanning.ListTransforms;

import versions.VersionProvider;

public final class VisionCallbacks implements Clock, ValueProvider, j3, com.google.android.libraries.vision.visionkit.pipeline.alt.a_2 {

    public static VisionCallbacks INSTANCE;

    /**
     * Only 1 (in create) and 3 (in apply) select their own branches; every other value takes the
     * default branches.
     */
    public final int type;

    public VisionCallbacks(int type) {
        this.type = type;
    }

    public VisionCallbacks(androidx.fragment.app.c_2 source) {
        // The source argument is not stored; this constructor only sets type 7.
        type = 7;
    }

    @Override
    public void release() {
    }

    @Override
    public Object create(ComponentContainer container) {
        switch (type) {
            case 1:
                // Type 1 builds a VersionPublisher over the container's set of VersionComponent;
                // any other type builds a VersionComponent from a VersionProvider provider.
                return new VersionPublisher(container.setOf(VersionComponent.class));
            default:
                return new VersionComponent(container.getProvider(VersionProvider.class));
        }
    }

    @Override
    public void close(long j, long j2, long j3, long j4, long j5) {
    }

    @Override
    public String d(Object symbol) {
        return ((d4) symbol).a;
    }

    @Override
    public Object apply(Object input) {
        switch (type) {
            case 3:
                TextData textData = (TextData) input;
                String text = textData.text;
                String language = textData.language;
                Rect bounds = textData.bounds;
                ArrayList cornerPoints = textData.cornerPoints;
                ArrayList list = textData.symbols;
                // Missing symbols are replaced by an empty list, so the transform receives a list
                // rather than null.
                if (list == null) {
                    list = new ArrayList();
                }
                List symbols = ListTransforms.transform(list, new MappingFunction(3));
                return new RecognizedText(text, bounds, cornerPoints, language, symbols);
            default:
                // Any type other than 3 expects a TextElement and returns its text; other input
                // fails with ClassCastException.
                return ((TextElement) input).getText();
        }
    }

    @Override
    public long initialize(byte[] bArr, long j, long j2, long j3, long j4, long j5) {
        return 1L;
    }

    @Override
    public long initializeFrameBufferReleaseCallback(long j) {
        return 1L;
    }

    @Override
    public long initializeFrameManager() {
        return 1L;
    }

    @Override
    public long initializeIsolationCallback() {
        return 1L;
    }

    @Override
    public long initializeResultsCallback() {
        return 1L;
    }

    @Override
    public byte[] process(long j, long j2, long j3, byte[] bArr, int i, int i2, int i3, int i4) {
        return PipelineResult.getDefaultInstance().toByteArray();
    }

    @Override
    public byte[] processBitmap(long j, long j2, Bitmap bitmap, int i, int i2, int i3, int i4) {
        return PipelineResult.getDefaultInstance().toByteArray();
    }

    @Override
    public byte[] processYuvFrame(long j, long j2, ByteBuffer byteBuffer, ByteBuffer byteBuffer2, ByteBuffer byteBuffer3, int i, int i2, int i3, int i4, int i5, int i6) {
        return PipelineResult.getDefaultInstance().toByteArray();
    }

    @Override
    public void start(long handle) {
    }

    @Override
    public boolean stop(long handle) {
        // Reports success without doing anything, in line with the empty start and waitUntilIdle.
        return true;
    }

    @Override
    public void waitUntilIdle(long handle) {
    }
}
