package com.quaroria.jones.preflightview;

import com.quaroria.jones.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultScratchTest {
    @Test
    public void explore() throws Exception {
        System.out.println("SCRATCH default isPreflight " + MainApplication.isPreflight());
    }
}
