/*
 * Takes Robolectric's default class loader settings for each test method and leaves
 * org.apache.http out of the packages it loads itself. Those classes therefore come from the
 * ordinary test class path.
 */
package com.pribeto;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with httpclient's org.apache.http: android-all holds a few classes of that package with another
 * API, and the app's HTTP code needs httpclient 4.5's, so the package is left to the ordinary class path.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
