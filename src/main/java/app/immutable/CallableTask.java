/*
 * Runs a module check for a client object. The type field picks how target is cast, and call
 * passes that object's moduleName to ModuleChecker.INSTANCE and returns the result. Type 0 expects
 * a BarcodeModuleInitializer, type 1 a ScannerClient, and any other value a RecognizerClient. A
 * mismatched target fails with ClassCastException only when call runs.
 */
package app.immutable;

import java.util.concurrent.Callable;

import modules.ModuleChecker;

import recognition.RecognizerClient;

import scanning.ScannerClient;

public final class CallableTask implements Callable {
    /**
     * Selects the switch branch in call; it is not checked against target's class at construction.
     */
    public final int type;
    public final Object target;

    public CallableTask(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.type) {
            case 0:
                {
                    BarcodeModuleInitializer barcodeModuleInitializer = (BarcodeModuleInitializer) this.target;
                    barcodeModuleInitializer.getClass();
                    return ModuleChecker.INSTANCE.check(barcodeModuleInitializer.moduleName);
                }
            case 1:
                {
                    ScannerClient scannerClient = (ScannerClient) this.target;
                    scannerClient.getClass();
                    return ModuleChecker.INSTANCE.check(scannerClient.moduleName);
                }
            default:
                {
                    RecognizerClient recognizerClient = (RecognizerClient) this.target;
                    recognizerClient.getClass();
                    return ModuleChecker.INSTANCE.check(recognizerClient.moduleName);
                }
        }
    }
}
