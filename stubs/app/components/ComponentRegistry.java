// Stand-in for the outside recogniser library: the registry that hands out its component factories.
package app.components;

import app.recognizer.RecognizerFactory;

public final class ComponentRegistry {
    private static final ComponentRegistry INSTANCE = new ComponentRegistry();
    private final RecognizerFactory recognizerFactory = new RecognizerFactory();

    public static ComponentRegistry getInstance() { return INSTANCE; }

    public Object get(Class<?> type) {
        return type == RecognizerFactory.class ? recognizerFactory : null;
    }
}
