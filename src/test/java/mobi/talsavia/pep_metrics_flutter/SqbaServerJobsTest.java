/*
 * Tests the file and state calls that the plugin serves from the sqba server's bundle. Each test
 * uses a fresh harness whose server is configured before start. A started app fetches the bundle
 * and unpacks it under its files dir. The tests compare files by content with the bundle copy on
 * disk and check the flags the server reports. They also cover a bundle without folder entries, a
 * damaged bundle, a server error code, local-file mode, a repeated removal and the privacy
 * agreement.
 */
package mobi.talsavia.pep_metrics_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torromex.sqba.common.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Config files, version state, file removal and the privacy agreement. */
@RunWith(RobolectricTestRunner.class)
public class SqbaServerJobsTest {
    /**
     * This is the request most tests send. A map without fileName gets the "Null" error instead.
     */
    private static final Map<String, String> CONFIG = Map.of("fileName", "config.json");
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
    public void pathOfABundleFileAndTheStateOfTheVersionCheck() throws IOException {
        host.start();
        Reply path = host.call("getPathByFileName", CONFIG);
        // The check compares content, because the path returned is the app's unpacked copy. An
        // unknown file name gives a null result, not an error.
        assertEquals(read("stubs/sqba-bundle/Resources/config.json"), read((String) path.getResult()));
        assertNull(host.call("getPathByFileName", Map.of("fileName", "absent.json")).getResult());

        // After the fetch, the app reports the server's files version and isLatestVersion is true,
        // unlike right after start.
        assertEquals(host.server.getFilesVersion(), host.call("getFilesVersion", null).getResult());
        assertEquals(true, host.call("isLatestVersion", null).getResult());
        assertEquals(true, host.call("isRateEnabled", null).getResult());
        assertEquals(false, host.call("isForceUpdateNeeded", null).getResult());
        assertEquals(false, host.call("isProductionMode", null).getResult());
        assertEquals(false, host.call("isUsingLocalFiles", null).getResult());
        assertEquals(1767225600000L, host.call("getRateResetDate", null).getResult());
        // The server time update version is only checked to be positive.
        assertTrue((Long) host.call("getServerTimeUpdateVersion", null).getResult() > 0);
    }

    @Test
    public void bundleWithoutFolderEntriesUnpacksIntoItsFolders() throws IOException {
        // The bundle then lists no folder entries, so the app must create the parent folders
        // itself to place Resources/config.json.
        host.server.setFolderEntries(false);
        host.start();
        Reply path = host.call("getPathByFileName", CONFIG);
        assertEquals(read("stubs/sqba-bundle/Resources/config.json"), read((String) path.getResult()));
    }

    @Test
    public void unchangedBundleIsNotFetchedAgainAfterARestart() {
        host.start();
        host.call("getPathByFileName", CONFIG);
        // The second start reuses the unpacked files: the version and the file survive, and the
        // server counts a single download.
        host.start();
        assertEquals(host.server.getFilesVersion(), host.call("getFilesVersion", null).getResult());
        assertTrue(new File((String) host.call("getPathByFileName", CONFIG).getResult()).exists());
        assertEquals(1, host.server.getBundleDownloads());
    }

    @Test
    public void damagedBundleEndsInItsErrorCodeAndChangesNoFiles() {
        host.server.setBundleDamaged(true);
        host.start();
        Reply path = host.call("getPathByFileName", CONFIG);
        // The error message carries the ErrorCode number as a string, and no sqba_files folder is
        // left in the files dir.
        assertEquals(String.valueOf(ErrorCode.DOWNLOADED_CORRUPTED_FILE.code), path.getErrorMessage());
        assertFalse(new File(host.app.getFilesDir(), "sqba_files").exists());
    }

    @Test
    public void serverErrorCodeReachesTheFailurePaths() {
        // Error code 7 makes the file request fail with RESPONSE_ERROR. The agreement answers
        // false rather than an error.
        host.server.setErrorCode(7);
        host.start();
        assertEquals(String.valueOf(ErrorCode.RESPONSE_ERROR.code), host.call("getPathByFileName", CONFIG).getErrorMessage());
        assertEquals(false, host.call("sendPrivacyAgreement", Map.of("userId", "u", "countryCode", "DE")).getResult());
    }

    @Test
    public void localFilesModeCopiesTheFileFromTheAssets() throws IOException {
        // In this mode the file is copied from the app's assets into the root of the files dir,
        // and no bundle is downloaded.
        host.server.setUseLocalFiles(true);
        host.start();
        String path = (String) host.call("getPathByFileName", CONFIG).getResult();
        assertEquals(new File(host.app.getFilesDir(), "config.json").getAbsolutePath(), path);
        assertEquals(read("src/main/assets/config.json"), read(path));
        assertEquals(0, host.server.getBundleDownloads());
    }

    @Test
    public void removeFileConfigDeletesTheFileOnce() {
        host.start();
        // The file must be fetched first so that there is one to remove.
        host.call("getPathByFileName", CONFIG);
        assertEquals(true, host.call("removeFileConfig", CONFIG).getResult());
        // The second removal finds no file and answers false, not an error.
        assertEquals(false, host.call("removeFileConfig", CONFIG).getResult());
    }

    @Test
    public void missingFileNameIsTheNullError() {
        host.start();
        assertEquals("Null", host.call("getPathByFileName", Collections.emptyMap()).getErrorCode());
        assertEquals("Null", host.call("removeFileConfig", Collections.emptyMap()).getErrorCode());
    }

    /**
     * The server records the agreement's user id and country code under the keys user_id and
     * country_code.
     */
    @Test
    public void privacyAgreementReachesTheServer() {
        host.start();
        assertEquals(true, host.call("sendPrivacyAgreement", Map.of("userId", "player-1", "countryCode", "DE")).getResult());
        Map<String, String> agreement = host.server.getAgreements().get(0);
        assertEquals("player-1", agreement.get("user_id"));
        assertEquals("DE", agreement.get("country_code"));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)));
    }
}
