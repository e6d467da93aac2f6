/*
 * Drives UploadPlugin through Page against a local MockWebServer that is started before each test
 * and shut down after it. Each test writes files into the activity's cache dir and builds the JSON
 * parameter from uploadUrl and fileList. It then calls action 1001 and reads the answers in order
 * with page.next. Answers are "true:" or "false:" followed by text, and progress answers carry
 * curSize and totalSize and come before the final answer. Any server reply a test expects must be
 * enqueued before the call.
 */
package com.talsaza.femas.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadPluginTest {
    private final MockWebServer server = new MockWebServer();
    private Page page;

    @Before
    public void setUp() throws Exception {
        server.start();
        page = new Page();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Writes the text as UTF-8 into the activity's cache dir and returns the file, which
     * overwrites any earlier file of the same name.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(page.activity.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String param(JSONArray files) throws Exception {
        return new JSONObject().put("uploadUrl", server.url("/upload").toString()).put("fileList", files).toString();
    }

    @Test
    public void sendsEveryFileWithProgressThenAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        File png = file("card.png", "png-bytes");
        File clip = file("clip", "video-bytes");
        JSONArray files = new JSONArray()
                .put(new JSONObject().put("filePath", png.getPath()))
                .put(new JSONObject().put("filePath", "file://" + clip.getPath()).put("fileName", "v1.mp4x").put("fileType", "video"))
                .put(new JSONObject().put("filePath", new File(png.getParent(), "gone.png").getPath()));
        page.call(UploadPlugin.class, "1001", param(files));

        long cur = 0, total = -1;
        String r;
        // Reads progress answers until one lacks curSize; substring(5) drops the "true:" prefix,
        // and each curSize must be larger than the one before it.
        while ((r = page.next()).contains("\"curSize\"")) {
            JSONObject p = new JSONObject(r.substring(5));
            assertTrue(p.getLong("curSize") > cur);
            cur = p.getLong("curSize");
            total = p.getLong("totalSize");
        }
        // The final progress reaches the total, which must also equal the size of the recorded
        // request body.
        assertEquals(total, cur);
        assertEquals("true:{\"code\":0}", r);

        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        assertEquals(total, req.getBodySize());
        String body = req.getBody().readUtf8();
        assertTrue(body.contains("name=\"file\"; filename=\"card.png\"\r\nContent-Type: image/png"));
        assertTrue(body.contains("name=\"file\"; filename=\"v1.mp4x\"\r\nContent-Type: video/*"));
        assertTrue(body.contains("png-bytes") && body.contains("video-bytes") && !body.contains("gone.png"));
    }

    @Test
    public void missingUrlOrFilesAndServerError() throws Exception {
        // Without uploadUrl, and with an empty fileList, the answer is the parameter error text.
        page.call(UploadPlugin.class, "1001", "{\"fileList\":[{\"filePath\":\"/a.png\"}]}");
        assertEquals("false:参数错误或不完整", page.next());
        page.call(UploadPlugin.class, "1001", param(new JSONArray()));
        assertEquals("false:参数错误或不完整", page.next());

        // A 500 reply ends with the upload failure text after any progress answers, so the loop
        // reads past those first.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        page.call(UploadPlugin.class, "1001", param(new JSONArray().put(new JSONObject().put("filePath", file("a.txt", "x").getPath()))));
        String r;
        do {
            r = page.next();
        } while (r.contains("\"curSize\""));
        assertEquals("false:上传失败，请稍后再试", r);
    }
}
