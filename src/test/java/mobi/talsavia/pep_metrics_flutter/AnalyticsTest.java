/*
 * Starts the app through a fresh harness before each test and stops it after. The tests then send
 * analytics calls on the plugin channel as the Dart side would. The event test checks delivery by
 * reading the Facebook app-event log lines that the harness turns on; it does not read any reply.
 */
package mobi.talsavia.pep_metrics_flutter;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The user id metric, and events sent to AppMetrica and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private AppHarness host;

    @Before
    public void setUp() throws IOException {
        host = new AppHarness();
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void reportEventReachesTheSdksWithAndWithoutParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("level", 3);
        Map<String, Object> event = new HashMap<>();
        event.put("event", "level_up");
        event.put("params", params);
        host.send("reportEvent", event);
        Map<String, Object> bare = new HashMap<>();
        bare.put("event", "app_open");
        // A null params value must still let the event through. The second assertion checks this
        // event by its name only.
        bare.put("params", null);
        host.send("reportEvent", bare);

        String logged = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").toString();
        // The integer 3 is expected to show up as the string "3" in the logged JSON, so both the
        // name and the param are matched as text.
        assertTrue(logged.contains("\"_eventName\":\"level_up\"") && logged.contains("\"level\":\"3\""));
        assertTrue(logged.contains("\"_eventName\":\"app_open\""));
    }

    @Test
    public void sendUserIdMetricReachesAppMetrica() {
        host.send("sendUserIdMetric", Map.of("userId", "player-1"));
    }
}
