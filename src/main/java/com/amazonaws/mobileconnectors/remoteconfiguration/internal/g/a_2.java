package com.amazonaws.mobileconnectors.remoteconfiguration.internal.g;

import app.remote.config.data.ConfigurationSettings;

/**
 * Application configuration description
 */
public interface a_2 {
    /**
     * @return Application Configuration Label
     */
    String a();

    /**
     * @return Application Configuration Settings
     */
    ConfigurationSettings b();

    /**
     * @return Application Configuration ID
     */
    String c();

    /**
     * Whether the application configuration is enabled
     *
     * @return {@code true} if the configuration is enabled or {@code false} if not
     */
    boolean e();

    /**
     * Get the configuration origin
     *
     * @return Configuration origin
     */
    int d();
}
