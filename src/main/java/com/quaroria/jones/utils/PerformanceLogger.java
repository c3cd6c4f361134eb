/*
 * Records wall-clock start and end times for named actions, echoes them to the debug log, and can
 * dump them as XML or dump a list of raw network-log strings into the app's external files
 * directory. Timings live in a static two-level Hashtable keyed first by description and then by
 * action. startTimeStamp creates an entry, endTimeStamp or its overload stamps the end of the
 * matching entry, and timeStamp does both at once. init must supply a Context before any file
 * method runs, and each write method clears its in-memory data afterwards. PerformanceLogMessage
 * holds one entry's formatted times plus the optional cache header and response code.
 */
package com.quaroria.jones.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

// Performance logger is a utility class to be used to log timing
public class PerformanceLogger {

    private static PerformanceLogger instance     = null;
    private static Context            context     = null;
    /**
     * Gates only the three timestamp methods; the file writers and addNetworkLog run regardless of
     * this flag.
     */
    public static boolean isPerformanceLogEnabled = true;
    /**
     * Marker that writeXml splits a description on, writing the text after it as a url element; it
     * is checked only when ENTITY_ID is absent.
     */
    public static String URL                      = "url=";
    /**
     * Marker checked first by writeXml; text after it becomes the entity_id element. Neither
     * marker contains regex metacharacters, so String.split matches them literally.
     */
    public static String ENTITY_ID                = "entityID=";

    /**
     * Outer key is the description, inner key the action. Every timeStamp or startTimeStamp call
     * puts a fresh one-entry inner table, so a second action under the same description replaces
     * the first rather than adding to it.
     */
    private static Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable = new Hashtable<>();

    /**
     * Filled by addNetworkLog and drained by writeNetworkLog; both are synchronized on the class,
     * so adds wait while writeNetworkLog iterates and clears.
     */
    private static List<String> networkLog = new ArrayList<>();

    private PerformanceLogger() {
    }

    /**
     * Must be called before deletePerformanceMetricFile, writePerformanceMetricToFile or
     * writeNetworkLog; with a null context those methods hit a NullPointerException that their
     * catch blocks only log.
     */
    public static void init(Context context) {
        PerformanceLogger.context = context;
    }

    /**
     * Starts and ends the entry back to back, so start and end differ only by the time between the
     * two calls and getTotalTime reports close to 0 ms.
     */
    public static void timeStamp(String action, String desc) {
        if (isPerformanceLogEnabled) {
            PerformanceLogMessage plm = new PerformanceLogMessage(action, desc);
            plm.start();
            plm.end();
            Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<>();
            hashTable.put(action, plm);
            PerformanceLogger._hashTable.put(desc, hashTable);
            DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s timestamp %s", action, desc, plm.getEndTime());
        }
    }

    /**
     * The entry is stored before start() runs; an endTimeStamp with the same action and
     * description completes it.
     */
    public static void startTimeStamp(String action, String desc) {
        if (isPerformanceLogEnabled) {
            PerformanceLogMessage plm = new PerformanceLogMessage(action, desc);
            Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<>();
            hashTable.put(action, plm);
            PerformanceLogger._hashTable.put(desc, hashTable);
            plm.start();
            DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s start %s", action, desc, plm.getStartTime());
        }
    }

    /**
     * Does nothing when no entry exists for this description and action, for example when logging
     * was disabled at start time or another action replaced it under the same description. Calling
     * it twice overwrites the end time with the later one.
     */
    public static void endTimeStamp(String action, String desc) {
        if (isPerformanceLogEnabled) {
            if (PerformanceLogger._hashTable.containsKey(desc)) {
                Hashtable<String, PerformanceLogMessage> hashTable = PerformanceLogger._hashTable.get(desc);
                if (hashTable.containsKey(action)) {
                    PerformanceLogMessage plm = hashTable.get(action);
                    plm.end();
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, desc, plm.getEndTime());
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, desc, plm.getTotalTime());
                }
            }
        }
    }

    /**
     * Same lookup as the two-argument form, but also stores the cache header value and response
     * code, which writeXml emits only when xCache is non-empty.
     */
    public static void endTimeStamp(String action, String desc, String xCache, int responseCode) {
        if (isPerformanceLogEnabled) {
            if (PerformanceLogger._hashTable.containsKey(desc)) {
                Hashtable<String, PerformanceLogMessage> hashTable = PerformanceLogger._hashTable.get(desc);
                if (hashTable.containsKey(action)) {
                    PerformanceLogMessage plm = hashTable.get(action);
                    plm.end(xCache, responseCode);
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, desc, plm.getEndTime());
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, desc, plm.getTotalTime());
                }
            }
        }
    }

    /**
     * Stores a copy of the string; a null argument throws from the String constructor before the
     * list is touched.
     */
    public static synchronized void addNetworkLog(String data) {
        PerformanceLogger.networkLog.add(new String(data));
    }

    /**
     * Deletes performance_log.xml and clears the timing table; if the context is unset or
     * getExternalFilesDir returns null, the exception is logged and the table is left intact
     * because clear sits inside the try.
     */
    public static void deletePerformanceMetricFile() {
        File f;
        try {
            f = new File(PerformanceLogger.context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
            if (f.exists()) {
                f.delete();
            }
            PerformanceLogger._hashTable.clear();
        } catch (Exception e) {
            Log.e("PerformanceLogger", "Exception:", e);
        }
    }

    /**
     * Serializes the whole timing table to performance_log.xml, overwriting earlier contents;
     * entries never ended are written too. The table is cleared after the try block, so entries
     * are discarded even when serialization or the write failed.
     */
    public static void writePerformanceMetricToFile() {
        File file;
        FileOutputStream fos;
        try {
            file = new File(PerformanceLogger.context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
            file.createNewFile();
            byte[] data;
            // getBytes uses the platform default charset, which on Android is UTF-8 and so matches
            // the encoding declared in the XML prolog.
            data = new String(PerformanceLogger.writeXml(PerformanceLogger._hashTable)).getBytes();
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } catch (IOException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } catch (Exception e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } // print stack trace.
        PerformanceLogger._hashTable.clear();
    }

    /**
     * Each queued entry goes through DataOutputStream.writeUTF, so every record is a two-byte
     * length followed by modified UTF-8 bytes with no separators; a reader must use readUTF. The
     * list is cleared after the try block whether or not the write succeeded.
     */
    public static synchronized void writeNetworkLog() {
        File file;
        FileOutputStream fos;
        try {
            file = new File(PerformanceLogger.context.getExternalFilesDir(null).getAbsolutePath(), "network_log.txt");
            file.createNewFile();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            for (String element : PerformanceLogger.networkLog) {
                out.writeUTF(element);
            }
            byte[] data = baos.toByteArray();

            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } catch (IOException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } catch (Exception e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } // print stack trace.
        PerformanceLogger.networkLog.clear();
    }

    /**
     * Builds a performance root with one logs element per stored entry, in Hashtable iteration
     * order, which is not insertion order. Any failure is logged and rethrown as a
     * RuntimeException, which writePerformanceMetricToFile catches.
     */
    private static String writeXml(Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "performance");
            Set<Map.Entry<String, Hashtable<String, PerformanceLogMessage>>> entries = _hashTable.entrySet();
            for (Map.Entry<String, Hashtable<String, PerformanceLogMessage>> entry : entries) {
                Hashtable<String, PerformanceLogMessage> hashTable = entry.getValue();
                Set<Map.Entry<String, PerformanceLogMessage>> subEntries = hashTable.entrySet();
                for (Map.Entry<String, PerformanceLogMessage> subEntry : subEntries) {
                    PerformanceLogMessage plm = subEntry.getValue();
                    // Just a safeguard if endstamp became empty
                    if (plm.getEndTime().isEmpty()) {
                        plm._endTime = plm._startTime;
                    }
                    serializer.startTag("", "logs");

                    serializer.startTag("", "action");
                    serializer.text(plm.getAction());
                    serializer.endTag("", "action");

                    String description = plm.getDescription();
                    // Example: description "open entityID=42" yields description "open " and
                    // entity_id "42". Only the first two split pieces are used; if the marker ends
                    // the string, split drops the trailing empty piece and index 1 throws, ending
                    // in the RuntimeException below.
                    if (description.contains(PerformanceLogger.ENTITY_ID)) {
                        serializer.startTag("", "description");
                        serializer.text(description.split(PerformanceLogger.ENTITY_ID)[0]);
                        serializer.endTag("", "description");
                        serializer.startTag("", "entity_id");
                        serializer.text(description.split(PerformanceLogger.ENTITY_ID)[1]);
                        serializer.endTag("", "entity_id");
                    } else if (description.contains(PerformanceLogger.URL)) {
                        serializer.startTag("", "description");
                        serializer.text(description.split(PerformanceLogger.URL)[0]);
                        serializer.endTag("", "description");
                        serializer.startTag("", "url");
                        serializer.text(description.split(PerformanceLogger.URL)[1]);
                        serializer.endTag("", "url");
                    } else {
                        serializer.startTag("", "description");
                        serializer.text(description);
                        serializer.endTag("", "description");
                    }

                    String xCache = plm.getXCache();
                    if (xCache != null && !xCache.isEmpty()) {
                        serializer.startTag("", "x_cache");
                        serializer.text(xCache);
                        serializer.endTag("", "x_cache");
                    }

                    // Written under the same non-empty xCache condition, so a response code stored
                    // with an empty or null header is left out; entries ended with the
                    // one-argument end keep the default 0.
                    String responseCode = Integer.toString(plm.getResponseCode());
                    if (xCache != null && !xCache.isEmpty()) {
                        serializer.startTag("", "response_code");
                        serializer.text(responseCode);
                        serializer.endTag("", "response_code");
                    }

                    serializer.startTag("", "time_stamp_start");
                    serializer.text(plm.getStartTime());
                    serializer.endTag("", "time_stamp_start");

                    serializer.startTag("", "time_stamp_end");
                    serializer.text(plm.getEndTime());
                    serializer.endTag("", "time_stamp_end");

                    serializer.startTag("", "total_time");
                    serializer.text(plm.getTotalTime());
                    serializer.endTag("", "total_time");

                    serializer.endTag("", "logs");
                }
            }
            serializer.endTag("", "performance");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            Log.e("PerformanceLogger", "Exception:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * One timed entry. Times are kept as formatted strings rather than millisecond values, so
     * getTotalTime must parse them back.
     */
    static class PerformanceLogMessage {

        String _action      = null;
        String _description = null;
        String _endTime     = null;
        String _startTime   = null;
        String _xCache      = null;
        int    _responseCode;

        PerformanceLogMessage(String action, String description) {
            this._action = action;
            this._description = description;
            // "Empty" marks an entry not yet ended; getTotalTime checks for it and returns "0".
            this._endTime = "Empty";
        }

        void start() {
            // Each call builds its own formatter, so no SimpleDateFormat instance, which is not
            // thread-safe, is shared between calls.
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS");
            String startTime = simpleDateFormatter.format(new Date());
            this._startTime = startTime;
        }

        void end() {
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS");
            String strData = simpleDateFormatter.format(new Date());
            this._endTime = strData;
        }

        /**
         * Stamps the end time and records the network details; the response code stays 0 when only
         * end() is used.
         */
        void end(String xCache, int responseCode) {
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS");
            String strData = simpleDateFormatter.format(new Date());
            this._endTime = strData;
            this._xCache = xCache;
            this._responseCode = responseCode;
        }

        String getAction() {
            return this._action;
        }

        String getStartTime() {
            return this._startTime;
        }

        String getEndTime() {
            return this._endTime;
        }

        /**
         * Parses both strings with the same pattern and returns the absolute difference: start
         * 10:15:02.100 and end 10:15:02.350 on the same day give "250 ms". Returns "0" without a
         * unit for an unended entry and an empty string if parsing fails.
         */
        String getTotalTime() {
            long diff;
            String strTime = "";
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS");
            try {
                Date d1 = simpleDateFormatter.parse(this._startTime);
                if (this._endTime.equals("Empty")) {
                    strTime = "0";
                } else {
                    Date d2 = simpleDateFormatter.parse(this._endTime);
                    diff = Math.abs(d1.getTime() - d2.getTime());
                    strTime = diff + " ms";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return strTime;
        }

        String getDescription() {
            return this._description;
        }

        String getXCache() {
            return this._xCache;
        }

        int getResponseCode() {
            return this._responseCode;
        }
    }
}
