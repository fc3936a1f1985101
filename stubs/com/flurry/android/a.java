package com.flurry.android;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Flurry's obfuscated event facade: it records the events it is given, so that they
 * can be read back, and sends nothing.
 */
public final class a {
    private static boolean sessionActive;
    private static final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<>();

    static synchronized void startSession(String apiKey) {
        sessionActive = apiKey != null;
    }

    /** Whether a session is running. */
    public static synchronized boolean a() {
        return sessionActive;
    }

    /** Ends the session. */
    public static synchronized void b() {
        sessionActive = false;
    }

    /** Sets a session property: nothing reads them here. */
    public static void a(String name, String value) {
    }

    /** Records an event with its parameters. */
    public static synchronized void a(String event, Map<String, String> params) {
        events.add(new AbstractMap.SimpleImmutableEntry<>(event, new LinkedHashMap<>(params)));
    }

    /** The events recorded so far, oldest first. */
    public static synchronized List<Map.Entry<String, Map<String, String>>> events() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
