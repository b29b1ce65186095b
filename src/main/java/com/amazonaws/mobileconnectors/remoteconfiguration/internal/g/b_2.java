package com.amazonaws.mobileconnectors.remoteconfiguration.internal.g;

import app.remote.config.data.ConfigurationSettings;

/**
 * Internal application configuration description
 */
public class b_2 implements a_2 {
    private final ConfigurationSettings a;
    private final String b;
    private final int c;
    private final String d;
    private final boolean e;

    /**
     * Constructor
     *
     * @param settings Configuration settings
     * @param id       Configuration ID
     * @param origin   Configuration origin
     * @param label    Configuration label
     * @param enabled  Enabled state of the configuration
     */
    public b_2(final ConfigurationSettings settings,
            final String id,
            final int origin,
            final String label,
            final boolean enabled)
    {
        // Only the ID is null-checked. Settings and label may be null and are stored as given.
        if (id == null) {
            throw new NullPointerException("The Application Configuration ID may not be null");
        }

        // Only the origins 1, 2 and 3 are valid
        if (origin != 1 &&
                origin != 2 &&
                origin != 3) {
            throw new IllegalArgumentException("Invalid configuration origin.");
        }

        // All fields are final, so an instance never changes after construction and any origin it
        // reports is 1, 2 or 3.
        this.a = settings;
        this.b = id;
        this.c = origin;
        this.d = label;
        this.e = enabled;
    }

    @Override
    public String a() {
        // The accessor letters do not match the field letters: a() returns the label held in d.
        return d;
    }

    @Override
    public ConfigurationSettings b() {
        return a;
    }

    @Override
    public String c() {
        return b;
    }

    @Override
    public int d() {
        return c;
    }

    @Override
    public boolean e() {
        return e;
    }
}
