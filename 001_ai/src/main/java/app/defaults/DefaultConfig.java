package app.defaults;

import android.content.Context;
import util.SingletonHolder;

/**
 * Final, so every instance is built only through the no-argument constructor.
 */
public final class DefaultConfig extends SingletonHolder<HttpClient, Context> {
	public DefaultConfig() {
		// Passes the DEFAULT settings constant to the base configuration.
		super(SettingsConstants.INSTANCE);
	}
}
