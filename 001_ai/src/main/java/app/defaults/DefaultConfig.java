package app.defaults;

import config.BaseConfig;

/**
 * Final, so every instance is built only through the no-argument constructor.
 */
public final class DefaultConfig extends BaseConfig {
	public DefaultConfig() {
		// Passes the DEFAULT settings constant to the base configuration.
		super(SettingsConstants.DEFAULT);
	}
}
