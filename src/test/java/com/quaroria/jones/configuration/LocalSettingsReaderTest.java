/*
 * Checks LocalSettingsReader in two ways. First it goes through the graph's SettingsService on the
 * app's real settings resource. Then it reads an inline XML document supplied by a context whose
 * resources return that document for any raw resource. The second test pins down the flattening
 * rules: only the Android section is read, nested tags become slash-joined keys, text is trimmed,
 * and empty leaves add no key.
 */
package com.quaroria.jones.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.quaroria.jones.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsReaderTest {

    /** The app's own settings file, as SettingsService reads it, gives what startup needs. */
    @Test
    public void appSettingsFileGivesProjectAndLocalConfigurationService() {
        // SettingsService reads the app's real settings resource, so this fails if the values
        // startup needs are missing from it.
        SettingsService settings = ((MainApplication) RuntimeEnvironment.getApplication())
                .getApplicationGraph().get(SettingsService.class);

        String projectId = settings.getProjectId();
        assertTrue(projectId != null && !projectId.isEmpty());
        String configUrl = settings.getConfigurationServiceUrl();
        // The URL is the failure message; only a local host is accepted.
        assertTrue(configUrl, configUrl.startsWith("http://127.0.0.1") || configUrl.startsWith("http://localhost"));
    }

    /** Sibling sections are skipped whole; parents with or without whitespace, leaves, empty tags. */
    @Test
    public void nestedTagsBecomePathKeys() {
        Map<String, Object> settings = read("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<Settings>\n"
                + "  <iOS><ProjectId>other</ProjectId><Endpoints><ConfigurationService>x</ConfigurationService></Endpoints></iOS>\n"
                + "  <Android>\n"
                + "    <ProjectId> p1 </ProjectId>\n"
                + "    <Endpoints>\n"
                + "      <!-- local -->\n"
                + "      <ConfigurationService>http://127.0.0.1:8080/config</ConfigurationService>\n"
                + "    </Endpoints>\n"
                + "    <PushEnabled/>\n"
                + "    <MeteringDwell><Phone>15</Phone><Tablet>25</Tablet></MeteringDwell>\n"
                + "    <Marketplace><GooglePlay/></Marketplace>\n"
                + "  </Android>\n"
                + "</Settings>\n");

        // " p1 " is trimmed, and the iOS section's "other" never reaches the map.
        assertEquals("p1", settings.get("ProjectId"));
        assertEquals("http://127.0.0.1:8080/config", settings.get("Endpoints/ConfigurationService"));
        assertFalse(settings.containsKey("PushEnabled"));
        assertEquals("15", settings.get("MeteringDwell/Phone"));
        assertEquals("25", settings.get("MeteringDwell/Tablet"));
        // An element whose only child is an empty tag takes that child's name as its value.
        assertEquals("GooglePlay", settings.get("Marketplace"));
        // Exactly the five keys checked above: the comment, the empty PushEnabled and the whole
        // iOS section add none.
        assertEquals(5, settings.size());
    }

    private static Map<String, Object> read(final String xml) {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources real = app.getResources();
        // Built on the real assets, metrics and configuration so only openRawResource differs; it
        // returns the XML for whatever id is asked.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            }
        };
        // The wrapper hands the reader those resources; every other call goes to the real
        // application context.
        return new LocalSettingsReader(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        }).getSettings();
    }
}
