package com.amazonaws.mobileconnectors.remoteconfiguration.internal.model;

import app.remote.config.data.ConfigurationSettings;

/**
 * Application configuration description
 */
public interface ApplicationConfiguration {
    /**
     * @return Application Configuration Label
     */
    String getLabel();

    /**
     * @return Application Configuration Settings
     */
    ConfigurationSettings getSettings();

    /**
     * @return Application Configuration ID
     */
    String getId();

    /**
     * Whether the application configuration is enabled
     *
     * @return {@code true} if the configuration is enabled or {@code false} if not
     */
    boolean isEnabled();

    /**
     * Get the configuration origin
     *
     * @return Configuration origin
     */
    int getOrigin();
}
