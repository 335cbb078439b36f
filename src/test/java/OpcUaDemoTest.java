/*
 * Runs OpcUaDemo in a separate JVM against an OpcUaStubServer started once per class on a free
 * port, feeding it profiles written to a temporary folder and checking the JSON lines on its
 * stdout and the messages on its stderr. Each profile starts from the shipped opcua.txt with only
 * the server URL replaced. Each child is registered by run so that stopChildren kills it after
 * every test, even a failed one. The server is shared, so pollingReconnectsWhenTheServerIsBack
 * must restart it on the same port before the next test uses it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs OpcUaDemo as its users do, as a child process, against the stand-in server in stubs/.
 */
public class OpcUaDemoTest {
    /**
     * Chosen once in startServer and reused by profile() and by the restart in
     * pollingReconnectsWhenTheServerIsBack, so every profile points at the live server.
     */
    private static int port;
    /**
     * Not final: pollingReconnectsWhenTheServerIsBack replaces it, and stopServer stops whichever
     * instance is current.
     */
    private static OpcUaStubServer server;
    /**
     * Filled by run, so a child that a failing assertion leaves running is still killed in
     * stopChildren.
     */
    private final List<Child> children = new ArrayList<>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS choose a free port; the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new OpcUaStubServer(port);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void stopChildren() {
        // Children that poll or subscribe never exit by themselves, so they are force-killed
        // rather than awaited.
        children.forEach(child -> child.process.destroyForcibly());
    }

    /** A child process whose output is collected as it comes. */
    private static class Child {
        final Process process;
        final List<String> lines = new ArrayList<>();
        /**
         * A StringBuffer, because the drain thread appends to it while the test thread reads it.
         */
        final StringBuffer err = new StringBuffer();

        Child(Process process) {
            this.process = process;
            // Both streams are read on their own threads, so the child never blocks on a full
            // pipe; each thread ends when its stream reaches end of stream.
            new Thread(() -> drain(process.getInputStream(), true)).start();
            new Thread(() -> drain(process.getErrorStream(), false)).start();
        }

        private void drain(InputStream in, boolean out) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (out) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    } else if (err.length() < 200_000) {
                        err.append(line).append('\n');
                    }
                }
            } catch (IOException ignored) {
            }
        }

        /** Waits for a JSON line after the first `skip` lines that the predicate accepts. */
        JSONObject await(int skip, Predicate<JSONObject> predicate) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < deadline) {
                // The list is locked while it is scanned, because the drain thread adds to the
                // same ArrayList.
                synchronized (lines) {
                    // Every poll rescans from index skip, so the earliest matching line wins, and
                    // lines before skip, such as output from before an outage, are never
                    // considered.
                    for (int i = skip; i < lines.size(); i++) {
                        JSONObject json = JSON.parseObject(lines.get(i));
                        if (predicate.test(json)) {
                            return json;
                        }
                    }
                }
                Thread.sleep(100);
            }
            // Reached after 30 s of polling every 100 ms; the message carries all stdout lines and
            // the collected stderr.
            throw new AssertionError("no such line in " + lines + "\nstderr: " + err);
        }

        /** Waits for the message on stderr. */
        void awaitErr(String message) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 30_000;
            while (!err.toString().contains(message)) {
                // Fails the test once 30 s have passed without the message appearing.
                assertTrue("no " + message + " in " + err, System.currentTimeMillis() < deadline);
                Thread.sleep(100);
            }
        }

        /** Waits for the child to end, then asserts its exit code 1 and the message on stderr. */
        void assertExitsWith(String message) throws InterruptedException {
            // waitFor returns false if the child is still alive after 40 s.
            assertTrue("still running: " + err, process.waitFor(40, TimeUnit.SECONDS));
            assertEquals(1, process.exitValue());
            assertTrue(err.toString().contains(message));
        }
    }

    private Child run(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        // The child uses the same java binary and classpath as the test JVM, so it finds OpcUaDemo
        // and its libraries; run("a.txt") gives [<java.home>/bin/java, -cp, <classpath>,
        // OpcUaDemo, a.txt].
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("OpcUaDemo");
        for (String arg : args) {
            command.add(arg);
        }
        Child child = new Child(new ProcessBuilder(command).start());
        children.add(child);
        return child;
    }

    /** The shipped profile, pointed at the test's server. */
    private static JSONObject profile() throws IOException {
        // The path is resolved against the working directory, so the tests must be run from the
        // project root.
        JSONObject profile = JSON.parseObject(new String(
                Files.readAllBytes(new File("src/main/resources/opcua.txt").toPath()), StandardCharsets.UTF_8));
        // Only resourceurl is replaced; the tests that expect a "temp" field rely on the nodeIds
        // from the shipped file.
        profile.getJSONObject("config").put("resourceurl", "opc.tcp://localhost:" + port);
        return profile;
    }

    /**
     * Namespace 1 matches every node the server adds; node(10, "numeric", "t10") gives
     * {"namespaceIndex":1,"identifier":"10","identifierType":"numeric","field":"t10"}.
     */
    private static JSONObject node(Object identifier, String identifierType, String field) {
        JSONObject node = new JSONObject();
        node.put("namespaceIndex", 1);
        node.put("identifier", identifier.toString());
        node.put("identifierType", identifierType);
        node.put("field", field);
        return node;
    }

    /**
     * Overwrites the whole file; tests use this to change the profile that a running child reads.
     */
    private File write(File file, JSONObject profile) throws IOException {
        Files.write(file.toPath(), profile.toJSONString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File write(JSONObject profile) throws IOException {
        // Each call creates a new file, so a later change to the same JSONObject does not affect a
        // child that has already started.
        return write(tmp.newFile(), profile);
    }

    @Test
    public void startChecksExitWithTheirMessages() throws Exception {
        // All three children start before any assertion, so their startups overlap.
        Child noArgument = run();
        Child missing = run(new File(tmp.getRoot(), "missing.txt").getPath());
        JSONObject profile = profile();
        profile.getJSONObject("config").put("processingMode", "batch");
        Child badMode = run(write(profile).getPath());
        noArgument.assertExitsWith("profile was not found");
        missing.assertExitsWith("Opc UA read file error");
        badMode.assertExitsWith("processingMode Parameter error");
    }

    @Test
    public void pollingWritesEveryTypeUnderItsOwnField() throws Exception {
        JSONObject profile = profile();
        JSONArray nodes = new JSONArray();
        for (int i = 1; i <= 15; i++) {
            nodes.add(node(i, "numeric", "t" + i));
            if (i == 1) {
                // An entry with an unknown identifierType, placed after t1; the expected line has
                // no "skipped" field while the nodes after it still appear.
                nodes.add(node("x", "unknown", "skipped"));
            }
        }
        nodes.add(node("Array.Int32", "string", "ints"));
        nodes.add(node("Array.UInt32", "string", "uints"));
        nodes.add(node("0a0b0c0d-1111-2222-3333-444455556666", "uuid", "byUuid"));
        nodes.add(node("Opaque1", "opaque", "byOpaque"));
        profile.put("nodeIds", nodes);
        JSONObject line = run(write(profile).getPath()).await(0, json -> true);
        // Every field arrives in one line as an array, even for scalars: unsigned values as full
        // integers, the DateTime as epoch millis, the UUID as a string and the ByteString as
        // lower-case hex.
        assertEquals(JSON.parseObject("{\"t1\":[true],\"t2\":[-5],\"t3\":[255],\"t4\":[-300],\"t5\":[65535],"
                + "\"t6\":[-70000],\"t7\":[4294967295],\"t8\":[-5000000000],\"t9\":[18446744073709551615],"
                + "\"t10\":[21.5],\"t11\":[3.25],\"t12\":[\"hello\"],\"t13\":[1500000000000],"
                + "\"t14\":[\"6f1d2c3b-4a59-4e8d-9b7a-0c1d2e3f4a5b\"],\"t15\":[\"0aff00\"],"
                + "\"ints\":[1,2,3],\"uints\":[0,4294967295],\"byUuid\":[42],\"byOpaque\":[7.5]}"), line);
    }

    @Test
    public void subscribeWritesChangesAndResubscribesOnReload() throws Exception {
        JSONObject profile = profile();
        profile.getJSONObject("config").put("processingMode", "subscribe");
        JSONArray nodes = new JSONArray();
        nodes.add(node("Counter", "string", "count"));
        nodes.add(node("Opaque1", "opaque", "level"));
        profile.put("nodeIds", nodes);
        File file = write(profile);
        Child child = run(file.getPath());
        assertEquals(7.5, child.await(0, json -> json.containsKey("level")).getJSONArray("level").getDoubleValue(0), 0);
        JSONObject first = child.await(0, json -> json.containsKey("count"));
        // A second "count" line that differs from the first shows that the value changing each
        // second is written again.
        child.await(0, json -> json.containsKey("count") && !json.equals(first));
        // nodes is the same array held by profile, so this edits the profile that is written next.
        nodes.set(0, node(10, "numeric", "renamed"));
        // The rewrite comes more than a second after the last write of this file, so its
        // modification time differs even on file systems with one-second resolution.
        Thread.sleep(1100);
        write(file, profile);
        child.await(0, json -> json.containsKey("renamed"));
        // Nothing is expected to listen on port 1, so the reload fails and the child reports it on
        // stderr.
        profile.getJSONObject("config").put("resourceurl", "opc.tcp://localhost:1");
        Thread.sleep(1100);
        write(file, profile);
        child.awaitErr("Opc UA reload error");
    }

    @Test
    public void pollingRereadsTheProfileUntilItNamesANodeAndOnChange() throws Exception {
        JSONObject profile = profile();
        profile.put("nodeIds", new JSONArray());
        File file = write(profile);
        Child child = run(file.getPath());
        Thread.sleep(3000);
        // With no node named, no line is written during these 3 s.
        assertTrue(child.lines.isEmpty());
        JSONArray nodes = new JSONArray();
        nodes.add(node(10, "numeric", "before"));
        profile.put("nodeIds", nodes);
        write(file, profile);
        // The node added to the same file is read without restarting the child, which shows that
        // the profile is reread.
        child.await(0, json -> json.containsKey("before"));
        nodes.set(0, node(10, "numeric", "after"));
        Thread.sleep(1100);
        write(file, profile);
        child.await(0, json -> json.containsKey("after"));
    }

    private File keystore() throws Exception {
        File keystore = new File(tmp.getRoot(), "client.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // Makes an RSA 2048 key pair in a PKCS12 store under alias "client" with password
        // "secret"; the SAN URI carries the profile's applicationUrl, which OPC UA expects to
        // match the client's application URI.
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "client", "-keyalg", "RSA",
                "-keysize", "2048", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "secret", "-keypass", "secret", "-dname", "CN=OpcUaDemo",
                "-ext", "SAN=uri:" + profile().getJSONObject("config").getString("applicationUrl"))
                .inheritIO().start();
        assertEquals(0, process.waitFor());
        return keystore;
    }

    private JSONObject secure(File keystore, String alias) throws IOException {
        JSONObject profile = profile();
        JSONObject security = new JSONObject();
        // One of the two policies the server offers, so the connection has to sign and encrypt
        // with the keystore's key.
        security.put("securityPolicy", "Basic256Sha256");
        security.put("keystoreFilePath", keystore.getPath());
        security.put("alias", alias);
        security.put("password", "secret");
        security.put("storeType", "PKCS12");
        profile.put("security", security);
        return profile;
    }

    @Test
    public void secureConnectionUsesTheKeystore() throws Exception {
        File keystore = keystore();
        Child good = run(write(secure(keystore, "client")).getPath());
        // The keystore holds no alias "other".
        Child badAlias = run(write(secure(keystore, "other")).getPath());
        // This file is never created.
        Child noKeystore = run(write(secure(new File(tmp.getRoot(), "none.p12"), "client")).getPath());
        assertEquals(21.5, good.await(0, json -> true).getJSONArray("temp").getDoubleValue(0), 0);
        badAlias.assertExitsWith("证书名错误");
        noKeystore.assertExitsWith("Opc UA get keystor error");
    }

    @Test
    public void userNameAndPasswordLogIn() throws Exception {
        JSONObject profile = profile();
        // Turns on user and password login with the shipped credenials block; the server accepts
        // only the user "user" with the password "password".
        profile.getJSONObject("config").put("useCredenials", true);
        Child good = run(write(profile).getPath());
        profile.getJSONObject("credenials").put("passWord", "wrong");
        // write creates a new file, so the child started above keeps the correct password.
        Child wrong = run(write(profile).getPath());
        good.await(0, json -> json.containsKey("temp"));
        wrong.assertExitsWith("Bad_UserAccessDenied");
    }

    @Test
    public void pollingReconnectsWhenTheServerIsBack() throws Exception {
        Child child = run(write(profile()).getPath());
        child.await(0, json -> true);
        server.stop();
        int seen;
        try {
            child.awaitErr("Opc UA failed to connect error");
            // The number of lines seen before the outage, so the wait below ignores output from
            // before it.
            seen = child.lines.size();
        } finally {
            // Restarted in finally on the same port, so later tests have a server even if awaitErr
            // fails; stopServer then stops this new instance.
            server = new OpcUaStubServer(port);
        }
        child.await(seen, json -> json.containsKey("temp"));
    }

    @Test
    public void quotingAndHexHelpers() {
        // singleQuoteEscape returns null for null and leaves a plain name unchanged. It wraps a
        // name with a dot in single quotes and backslash-escapes ", ' and \.
        assertNull(OpcUaDemo.singleQuoteEscape(null));
        assertEquals("Tag_1", OpcUaDemo.singleQuoteEscape("Tag_1"));
        assertEquals("'Tag.1'", OpcUaDemo.singleQuoteEscape("Tag.1"));
        assertEquals("'a\\\"b\\'c\\\\'", OpcUaDemo.singleQuoteEscape("a\"b'c\\"));
        // With false, the same escaping is wrapped in double quotes instead.
        assertEquals("\"a\\\"b\\'c\\\\\"", OpcUaDemo.escapeQuotesAndBackSlash("a\"b'c\\", false));
        // Two lower-case hex digits per byte, and an empty string for no bytes.
        assertEquals("0aff00", OpcUaDemo.bytesToHex(new byte[]{0x0a, (byte) 0xff, 0}));
        assertEquals("", OpcUaDemo.bytesToHex(new byte[0]));
    }
}
