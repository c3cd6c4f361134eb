package com.quaroria.jones.preflightview;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.Properties;

public class ScratchPreflightRunner extends RobolectricTestRunner {
    public ScratchPreflightRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("/tmp/pfres/preflight_test_config.properties")) {
            p.load(in);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return p;
    }
}
