/*
 * Dumps JaCoCo execution data from the running process to a file, reaching the agent only through
 * reflection so the class compiles and runs in builds without it; every failure ends in a log
 * line, never an exception.
 */
package com.quaroria.jones.utils;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the code coverage data that the JaCoCo agent of an instrumented build has gathered to
 * coverage.ec in the app's external files folder. Builds without the agent write nothing.
 */
public class GenerateCoverageReport {

    private GenerateCoverageReport() {
    }

    public static void write() {
        File file = new File(MainApplication.getAppContext().getExternalFilesDir(null), "coverage.ec");
        try {
            // The agent is only on the class path of instrumented builds, so it is looked up by name.
            Object agent = Class.forName("org.jacoco.agent.rt.RT").getMethod("getAgent").invoke(null);
            // false leaves the agent's counters in place, so each call writes everything gathered
            // so far and overwrites the previous file.
            byte[] data = (byte[]) agent.getClass().getMethod("getExecutionData", boolean.class).invoke(agent, false);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Wrote code coverage data to %s", file.getAbsolutePath());
        } catch (ClassNotFoundException e) {
            DpsLog.w(DpsLogCategory.PERFORMANCE, "This build gathers no code coverage data");
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to write code coverage data to %s", file.getAbsolutePath());
        }
    }
}
