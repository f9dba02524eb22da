// Stands in for the Titanium SDK's KrollProxy: a native object that JS sees, with its event
// listeners. addEventListener is the host's part of JS's addEventListener.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

public class KrollProxy {
    private final HashMap<String, ArrayList<Consumer<Object>>> listeners =
            new HashMap<String, ArrayList<Consumer<Object>>>();

    public void addEventListener(String type, Consumer<Object> listener) {
        ArrayList<Consumer<Object>> typeListeners = listeners.computeIfAbsent(type, k -> new ArrayList<>());
        typeListeners.add(listener);
        listenerAdded(type, typeListeners.size(), this);
    }

    public boolean hasListeners(String type) {
        return listeners.containsKey(type);
    }

    public void fireEvent(String type, Object data) {
        for (Consumer<Object> listener : new ArrayList<>(listeners.getOrDefault(type, new ArrayList<>()))) {
            listener.accept(data);
        }
    }

    public void listenerAdded(String type, int count, KrollProxy proxy) {
    }
}
