/*
 * Replaces the com.leuski.util library (the author's own, not served): providers of a service
 * class, found through java.util.ServiceLoader (META-INF/services) or by their class name, which
 * is their identifier.
 */
package com.leuski.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class ServiceFactory<P> {

	/** A provider of one kind of object; its identifier is its class name. */
	public static abstract class AbstractSingleServiceProvider<T> {
		private Map<String, Object> mProperties = new HashMap<String, Object>();

		public abstract T newInstance() throws InstantiationException;

		public String getIdentifier() {
			return getClass().getName();
		}

		public Map<String, ?> getProperties() {
			return mProperties;
		}

		public void setProperties(Map<String, Object> inProperties) {
			mProperties = new HashMap<String, Object>(inProperties);
		}
	}

	private final Class<P> mProviderClass;
	private List<P> mProviders;

	public ServiceFactory(Class<P> inProviderClass) {
		mProviderClass = inProviderClass;
	}

	public synchronized List<P> getProviders() {
		if (mProviders == null) {
			mProviders = new ArrayList<P>();
			for (P p : ServiceLoader.load(mProviderClass, mProviderClass.getClassLoader())) {
				mProviders.add(p);
			}
		}
		return mProviders;
	}

	public P getDefaultProvider() {
		return getProviders().isEmpty() ? null : getProviders().get(0);
	}

	private static String identifier(Object provider) {
		return provider instanceof AbstractSingleServiceProvider ? ((AbstractSingleServiceProvider<?>) provider).getIdentifier()
				: provider.getClass().getName();
	}

	/** The provider with this identifier, made from the class of that name if none is registered. */
	public P providerForIdentifier(String inIdentifier) {
		for (P p : getProviders()) {
			if (identifier(p).equals(inIdentifier)) {
				return p;
			}
		}
		try {
			return mProviderClass.cast(Class.forName(inIdentifier).getConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException ex) {
			throw new IllegalArgumentException("No provider " + inIdentifier + " of " + mProviderClass.getName(), ex);
		}
	}

	/** The bundle whose base name is the class's name. */
	public static ResourceBundle findBundleForClass(Class<?> inClass) {
		return new ResourceBundle(java.util.ResourceBundle.getBundle(inClass.getName(), java.util.Locale.getDefault(), inClass.getClassLoader()));
	}
}
