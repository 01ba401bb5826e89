package com.ixrario.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps popups reachable by an int key, so that an Intent or a saved state can name one. The same
 * instance always gets the same key.
 */
final class InstanceRegistry {
        /**
         * Entries are strong references and stay until unregister, so a popup left here is kept
         * alive.
         */
        private static final Map<Integer, Object> instances = new HashMap<Integer, Object>();

        private InstanceRegistry() {
        }

        static synchronized int register(Object instance) {
                // Uses the identity hash, not equals, so registering the same object again yields
                // the same key and replaces the same entry.
                int key = System.identityHashCode(instance);
                instances.put(key, instance);
                return key;
        }

        static synchronized Object find(int key) {
                return instances.get(key);
        }

        static synchronized void unregister(Object instance) {
                instances.remove(System.identityHashCode(instance));
        }
}
