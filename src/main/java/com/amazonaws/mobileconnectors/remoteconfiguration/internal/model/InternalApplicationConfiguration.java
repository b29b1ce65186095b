/*
 * Immutable ApplicationConfiguration whose constructor checks only the ID and the origin, throwing
 * before any field is set. Its getters return the stored values unchanged.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal.model;

import app.remote.config.data.ConfigurationSettings;

/**
 * Internal application configuration description
 */
public class InternalApplicationConfiguration implements ApplicationConfiguration {
    private final ConfigurationSettings settings;
    private final String id;
    private final int origin;
    private final String label;
    private final boolean enabled;

    /**
     * Constructor
     *
     * @param settings Configuration settings
     * @param id       Configuration ID
     * @param origin   Configuration origin
     * @param label    Configuration label
     * @param enabled  Enabled state of the configuration
     */
    public InternalApplicationConfiguration(final ConfigurationSettings settings,
            final String id,
            final int origin,
            final String label,
            final boolean enabled)
    {
        // Only the ID is null-checked. Settings and label may be null and are stored as given.
        if (id == null) {
            // This check runs before the origin check, so a null ID with origin 0 throws
            // NullPointerException, not IllegalArgumentException.
            throw new NullPointerException("The Application Configuration ID may not be null");
        }

        // Only the origins 1, 2 and 3 are valid
        if (origin != 1 &&
                origin != 2 &&
                origin != 3) {
            // For example, a valid ID with origin 4 stops construction here, and no instance is
            // created.
            throw new IllegalArgumentException("Invalid configuration origin.");
        }

        // All fields are final, so an instance never changes after construction and any origin it
        // reports is 1, 2 or 3.
        this.settings = settings;
        this.id = id;
        this.origin = origin;
        this.label = label;
        this.enabled = enabled;
    }

    /**
     * May return null, since the constructor accepts a null label.
     */
    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Returns the caller's settings object itself, which is stored without copying.
     */
    @Override
    public ConfigurationSettings getSettings() {
        return settings;
    }

    @Override
    public String getId() {
        // Never null, because the constructor rejects a null ID.
        return id;
    }

    @Override
    public int getOrigin() {
        return origin;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
