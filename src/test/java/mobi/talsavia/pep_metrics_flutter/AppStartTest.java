/*
 * Each test builds a fresh harness but starts the activity itself. That lets it set the server's
 * behaviour first and start the app more than once, which models a later launch. The tests check
 * the first-run registration the server receives, that a failed registration is sent again on the
 * next start, and that an unknown method gets notImplemented.
 */
package mobi.talsavia.pep_metrics_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and first-run registration, and unknown methods. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppHarness host;

    @Before
    public void setUp() throws IOException {
        host = new AppHarness();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstStartRegistersOnceAndThePluginAnswers() throws IOException {
        host.start();
        // Right after start, before any bundle is known, the files version is "0" and
        // isLatestVersion is false.
        assertEquals("0", host.call("getFilesVersion", null).getResult());
        assertEquals(false, host.call("isLatestVersion", null).getResult());
        // Registration reaches the server asynchronously, so the test polls the server's records
        // instead of reading them at once.
        AppHarness.waitFor(() -> !host.server.getRegistrations().isEmpty());
        Map<String, byte[]> registration = host.server.getRegistrations().get(0);
        assertEquals("pepmetrics", new String(registration.get("url_scheme")));
        assertEquals("mobi.talsavia.pep_metrics_flutter", new String(registration.get("app_id")));
        // The icon must equal the raw bytes of the launcher icon, compared byte for byte.
        try (InputStream icon = host.app.getResources().openRawResource(R.mipmap.ic_launcher)) {
            assertArrayEquals(icon.readAllBytes(), registration.get("icon"));
        }
        // A round trip after the registration's, so its reply has been handled.
        host.call("sendPrivacyAgreement", Map.of("userId", "u", "countryCode", "DE"));

        // A second start in the same test carries over the app's stored state. After a synced
        // round trip, the server must still hold just one registration.
        host.start();
        host.call("sendPrivacyAgreement", Map.of("userId", "u", "countryCode", "DE"));
        assertEquals(1, host.server.getRegistrations().size());
    }

    @Test
    public void failedRegistrationIsSentAgainOnTheNextStart() {
        // With error code 3 set, the server fails the registration. After a round trip, code 0 and
        // a second start must bring a second registration.
        host.server.setErrorCode(3);
        host.start();
        AppHarness.waitFor(() -> !host.server.getRegistrations().isEmpty());
        host.call("sendPrivacyAgreement", Map.of("userId", "u", "countryCode", "DE"));

        host.server.setErrorCode(0);
        host.start();
        // waitFor gives up without failing after ten seconds, so the assertion below is what fails
        // if the retry never arrives.
        AppHarness.waitFor(() -> host.server.getRegistrations().size() == 2);
        assertEquals(2, host.server.getRegistrations().size());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        host.start();
        assertTrue(host.call("someOtherMethod", null).isNotImplemented());
    }
}
