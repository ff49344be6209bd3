/*
 * Checks that a haptic mapping, served as a file over HTTP by a local test server, is fetched with
 * HttpUtils.get and parsed by HapticInfo.toHapticInfo. setUp roots the server at the JUnit
 * temporary folder, serve() writes a file there and returns its URL, and tearDown closes the
 * server. The parse tests also cover the status/message wrapper, a broken entry dropped while the
 * others survive, and null for missing required fields or null input. The last test expects get to
 * return null for a missing file or a closed server.
 */
package com.evribex.bhapticsmanger.models;

import com.evribex.bhapticsmanger.utils.HttpUtils;
import com.evribex.mapping.MappingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Fetching a haptic mapping and reading it. */
@RunWith(RobolectricTestRunner.class)
public class HapticMappingFetchTest {
    /**
     * Two entries: shoot, with one vest-front tact pattern and one audio clip, and hit, with no
     * patterns at all.
     */
    static final String MAPPING = "{\"workspaceId\":\"ws-1\",\"version\":3,\"hapticMappings\":["
            + "{\"key\":\"shoot\",\"tactFilePatterns\":[{\"position\":\"VestFront\",\"tactFile\":{\"name\":\"Shoot\",\"layout\":1}}],"
            + "\"audioFilePatterns\":[{\"clip\":{\"name\":\"shoot.wav\"}}]},"
            + "{\"key\":\"hit\"}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MappingServer server;

    @Before
    public void setUp() throws Exception {
        // The server serves files from the temporary folder's real path, with symbolic links
        // resolved.
        server = new MappingServer(folder.getRoot().toPath().toRealPath());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Writes the text as UTF-8 into the served folder and returns the server's URL for that file.
     */
    private String serve(String name, String text) throws Exception {
        Files.write(folder.getRoot().toPath().resolve(name), text.getBytes(StandardCharsets.UTF_8));
        return server.url(name);
    }

    @Test
    public void fetchesAndReadsAMapping() throws Exception {
        // Appends a URL-encoded query whose one key contains a space; the fetch must still return
        // the file with the query present.
        String url = serve("mapping.json", MAPPING) + "?" + HttpUtils.urlEncodeUTF8(Collections.singletonMap("app id", "com.game"));

        HapticInfo info = HapticInfo.toHapticInfo(HttpUtils.get(url));

        assertEquals("ws-1", info.getWorkspaceId());
        assertEquals(3, info.getVersion());
        assertEquals(2, info.getMapping().size());
        HapticPattern pattern = info.getMapping("shoot").getTactFilePatterns().get(0);
        assertEquals("Shoot", pattern.getName());
        assertEquals("VestFront", pattern.getPosition());
        // The tact file comes back re-wrapped under a project key rather than as the raw tactFile
        // object.
        assertEquals("{\"project\":{\"name\":\"Shoot\",\"layout\":1}}", pattern.getTactFile());
        assertEquals("{\"name\":\"shoot.wav\"}", info.getMapping("shoot").getAudioFilePatterns().get(0).getClip());
        // An entry with no tactFilePatterns reads as an empty list, not null.
        assertEquals(0, info.getMapping("hit").getTactFilePatterns().size());
    }

    @Test
    public void readsTheStatusMessageWrapper() {
        HapticInfo info = HapticInfo.toHapticInfo("{\"status\":true,\"message\":" + MAPPING + "}");

        assertEquals("ws-1", info.getWorkspaceId());
        assertEquals(2, info.getMapping().size());
    }

    @Test
    public void aBrokenEntryDropsOnlyThatEntry() {
        // The bad entry's only tact pattern has a position but no tactFile, so only that entry is
        // dropped.
        HapticInfo info = HapticInfo.toHapticInfo("{\"workspaceId\":\"w\",\"version\":1,\"hapticMappings\":["
                + "{\"key\":\"bad\",\"tactFilePatterns\":[{\"position\":\"Head\"}]},{\"key\":\"good\"}]}");

        assertEquals(1, info.getMapping().size());
        assertEquals("good", info.getMapping().get(0).getKey());
    }

    @Test
    public void missingRequiredFieldsGiveNull() {
        // Each of workspaceId, version and hapticMappings is required: leaving any one out gives
        // null, as does null input.
        assertNull(HapticInfo.toHapticInfo("{\"version\":1,\"hapticMappings\":[]}"));
        assertNull(HapticInfo.toHapticInfo("{\"workspaceId\":\"w\",\"hapticMappings\":[]}"));
        assertNull(HapticInfo.toHapticInfo("{\"workspaceId\":\"w\",\"version\":1}"));
        assertNull(HapticInfo.toHapticInfo(null));
    }

    @Test
    public void unreachableOrMissingMappingGivesNull() throws Exception {
        // A missing file and a server that has been closed both give null rather than throwing.
        assertNull(HttpUtils.get(server.url("missing.json")));
        String url = server.url("gone.json");
        server.close();
        assertNull(HttpUtils.get(url));
    }
}
