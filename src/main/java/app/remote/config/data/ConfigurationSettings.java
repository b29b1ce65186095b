package app.remote.config.data;

/**
 * The settings of a remote application configuration. The configuration description only stores
 * and returns them, so they carry nothing more here.
 */
public class ConfigurationSettings {
}
