/*
 * Builds the client object for one kind of vision module, chosen by type. Type 0 returns a
 * BarcodeModuleInitializer, type 1 a ScannerClient wrapping a ScannerEngine, and any other value a
 * RecognizerClient wrapping a RecognizerEngine. Each branch takes the application context and the
 * ComponentRegistry from AppContextProvider. Each also casts key to the options object that branch
 * expects, so a key of the wrong class fails with ClassCastException.
 */
package app.immutable;

import android.content.Context;

import java.util.ArrayList;

import core.AppContextProvider;
import core.ComponentFactoryBase;
import core.ComponentRegistry;

import destinations.CloudDestination;

import encoding.DataEncoding;

import recognition.RecognizerClient;
import recognition.RecognizerEngine;
import app.options.RecognizerOptions;

import scanning.ScannerClient;
import scanning.ScannerEngine;
import scanning.ScannerOptions;

import transport.TransportHub;

public final class ModuleComponentFactory extends ComponentFactoryBase {
    public final int type;

    public ModuleComponentFactory(int type) {
        this.type = type;
    }

    @Override
    public final Object create(Object key) {
        switch (this.type) {
            case 0:
                {
                    Scheduler scheduler = (Scheduler) key;
                    // Reading this static field forces BarcodeModuleInitializer's class to be
                    // initialized before the transport setup below; the other branches do the same
                    // for their client classes.
                    ImmutableMap immutableMap = BarcodeModuleInitializer.OPTIONAL_MODULES;
                    AppContextProvider provider = AppContextProvider.getInstance();
                    Context context = AppContextProvider.getInstance().getContext();
                    ArrayList transports = new ArrayList<>();
                    scheduler.getClass();
                    VisionCallbacks callbacks = new VisionCallbacks(9);
                    CloudDestination destination = CloudDestination.INSTANCE;
                    // TransportHub is initialized with the context before getInstance is used to
                    // request a factory for CloudDestination.
                    TransportHub.initialize(context);
                    TransportHub.getInstance().newFactory(destination);
                    CloudDestination.SUPPORTED_ENCODINGS.contains(new DataEncoding("json"));
                    transports.add(callbacks);
                    Context appContext = provider.getContext();
                    ComponentRegistry registry = (ComponentRegistry) provider.get(ComponentRegistry.class);
                    return new BarcodeModuleInitializer(appContext, registry);
                }
            case 1:
                {
                    ScannerOptions options = (ScannerOptions) key;
                    Object immutableMap2 = ScannerClient.OPTIONAL_MODULES;
                    AppContextProvider provider2 = AppContextProvider.getInstance();
                    Context context2 = AppContextProvider.getInstance().getContext();
                    // The engine is built from the options first, and the client then receives it
                    // along with the context and registry.
                    ScannerEngine engine = new ScannerEngine(context2, options);
                    Context appContext2 = provider2.getContext();
                    ComponentRegistry registry2 = (ComponentRegistry) provider2.get(ComponentRegistry.class);
                    return new ScannerClient(appContext2, registry2, engine);
                }
            default:
                {
                    RecognizerOptions options3 = (RecognizerOptions) key;
                    Object immutableMap3 = RecognizerClient.OPTIONAL_MODULES;
                    AppContextProvider provider3 = AppContextProvider.getInstance();
                    Context context3 = AppContextProvider.getInstance().getContext();
                    RecognizerEngine engine3 = new RecognizerEngine(context3, options3);
                    Context appContext3 = provider3.getContext();
                    ComponentRegistry registry3 = (ComponentRegistry) provider3.get(ComponentRegistry.class);
                    // Only the recognizer branch passes the options' name on to its client.
                    String name = options3.name;
                    return new RecognizerClient(appContext3, registry3, engine3, name);
                }
        }
    }
}
