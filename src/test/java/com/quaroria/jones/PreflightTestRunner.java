/*
 * A Robolectric runner that reads its build-system properties from a preflight config file on the
 * test classpath instead of the default one. Tests run with it therefore see that flavour's
 * manifest and resources.
 */
package com.quaroria.jones;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runs a test with the preflight flavour's manifest and resources (R.bool.isPreflight true,
 * PreflightDrawerActivity the launcher), as `mvn -Ppreflight` builds them; build/android.sh
 * writes them next to the default flavour's.
 */
public class PreflightTestRunner extends RobolectricTestRunner {

    public PreflightTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = PreflightTestRunner.class.getClassLoader()
                .getResourceAsStream("com/android/tools/preflight_test_config.properties")) {
            // A missing file fails every test in the class with a message saying how to produce
            // it, instead of falling back to the default flavour.
            if (in == null) {
                throw new IllegalStateException("No preflight_test_config.properties: run build/android.sh");
            }
            properties.load(in);
        } catch (IOException e) {
            // The overridden method declares no checked exceptions, so the read failure is
            // wrapped.
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
