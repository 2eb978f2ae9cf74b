package app.defaults;

import android.content.Context;
import util.SingletonHolder;

/**
 * Final, so every instance is built only through the no-argument constructor.
 */
public final class HttpClientHolder extends SingletonHolder<HttpClient, Context> {
	/**
	 * The superclass calls this factory with the Context passed to getInstance.
	 */
	public HttpClientHolder() {
		// Each HttpClient is built by the shared HttpClientConstructor.
		super(HttpClientConstructor.INSTANCE);
	}
}
