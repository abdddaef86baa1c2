/*
 * Runs each test as Robolectric does, with one change to the class loading it sets up per test
 * method.
 */
package com.dev.shoppr;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Loads httpclient 4.5 from the class path rather than android-all's legacy org.apache.http. */
public class ShopprTestRunner extends RobolectricTestRunner {
	public ShopprTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Packages passed to doNotAcquirePackage are left to the parent class loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
