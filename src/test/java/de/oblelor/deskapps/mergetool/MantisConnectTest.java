/*
 * Starts the MantisBT server script from stubs/mantis once, in its own JVM on a free loopback
 * port, and points each config at it. The tests cover loadTasks with project, stored-filter and
 * status filters, and a wrong password. They repeat a download over HTTPS through a local relay
 * holding a fresh self-signed certificate. They write a download to a CSV task file and load it
 * back. They also check the sample client's printed output. Expected ids and texts follow
 * stubs/mantis/mantis-data.txt, so editing that file changes the expectations.
 */
package de.oblelor.deskapps.mergetool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bugtracker task download and the sample client against the MantisBT stand-in of stubs/mantis and its data file. */
class MantisConnectTest {

    /**
     * One server process is shared by all tests and destroyed in stopStandIn.
     */
    private static Process standIn;
    private static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed again before the
        // server process binds that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // Runs the .java file directly with this JDK's own java launcher, passing the port and
        // data file. Both paths are relative, so the test must start in the project directory.
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/mantis/MantisServerStandIn.java", String.valueOf(port), "stubs/mantis/mantis-data.txt")
                .redirectErrorStream(true).start();
        // Reading the first line blocks until the server has printed it, so no test starts before
        // it listens. Because stderr is merged in, a startup error shows up here and fails the
        // assertion.
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertEquals("MantisBT stand-in listening on http://127.0.0.1:" + port + "/mantisconnect.php", line);
        url = "http://127.0.0.1:" + port + "/mantisconnect.php";
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    /**
     * Every config logs in as developer; the password is passed separately to load.
     */
    private static MergeToolConfig config(String project, String filter, String statuses) {
        MergeToolConfig c = new MergeToolConfig();
        c.setBugtrackerUrl(url);
        c.setBugtrackerUsername("developer");
        // "accept all SSL certificates" stays unset, as in the configuration MergeTool.run makes.
        c.setBugtrackerProjectFilter(project);
        c.setBugtrackerCustomFilter(filter);
        c.setBugtrackerStatusFilterCommaSep(statuses);
        return c;
    }

    private static Collection<Task> load(MergeToolConfig c, String password) throws IOException {
        MantisConnector connector = new MantisConnector();
        connector.setConfig(c);
        connector.setPassword(password);
        return connector.loadTasks();
    }

    private static List<String> describe(Collection<Task> tasks) {
        List<String> l = new ArrayList<String>();
        for (Task t : tasks) {
            l.add(t.getTaskNo() + " " + t.getStatus() + " " + t.getText());
        }
        return l;
    }

    /**
     * Always uses the password "secret".
     */
    private static List<Integer> ids(MergeToolConfig c) throws IOException {
        List<Integer> l = new ArrayList<Integer>();
        for (Task t : load(c, "secret")) {
            l.add(t.getTaskNo());
        }
        return l;
    }

    @Test
    void loadTasksByProjectStatusesAndStoredFilter() throws Exception {
        // Arguments are project, stored filter and statuses, and an empty string leaves that
        // filter off. Project MergeTool alone gives 12, 13, 14. Statuses "new, assigned" across
        // all projects give 12, 13, 21.
        assertEquals(Arrays.asList(12, 13, 14), ids(config("MergeTool", "", "")));
        assertEquals(Arrays.asList(12, 13, 21), ids(config("", "", "new, assigned")));
        assertEquals(Arrays.asList(14), ids(config("MergeTool", "Done", "")));
        assertEquals(Arrays.asList(12, 13, 21), ids(config("", "Open", "")));
        // Filters combine: Open gives 12, 13, 21, and the statuses then keep 12 and 21. Spaces
        // after commas are optional.
        assertEquals(Arrays.asList(12, 21), ids(config("", "Open", "assigned,resolved")));
        // A rejected login has to surface as an IOException.
        assertThrows(IOException.class, () -> load(config("", "", ""), "wrong"));
    }

    @Test
    void loadTasksOverHttpsWithSelfSignedCertificateWhenAllAreAccepted(@TempDir Path dir) throws Exception {
        Path keys = dir.resolve("keys.p12");
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-validity", "1",
                "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server presents the self-signed certificate.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, which is read back from getAddress below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            // Passes each request through to the stand-in.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
            c.setRequestProperty("SOAPAction", ex.getRequestHeaders().getFirst("SOAPAction"));
            ex.getRequestBody().transferTo(c.getOutputStream());
            // Responses with code 400 or above are read from the error stream, because
            // getInputStream throws for them. This lets SOAP faults pass through to the client.
            byte[] body = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
            ex.getResponseHeaders().set("Content-Type", c.getContentType());
            // The length is announced up front from the buffered body.
            ex.sendResponseHeaders(c.getResponseCode(), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            MergeToolConfig c = config("MergeTool", "", "");
            c.setBugtrackerUrl("https://127.0.0.1:" + server.getAddress().getPort() + "/mantisconnect.php");
            c.setAcceptAllSSLCertificates(Boolean.TRUE);
            // The HTTPS result must equal a direct plain-HTTP download in order, status and text,
            // so the relay and the accept-all path change nothing.
            assertEquals(describe(load(config("MergeTool", "", ""), "secret")), describe(load(c, "secret")));
        } finally {
            // Stopping in finally shuts the relay down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void downloadedTasksWrittenToTheTaskFileLoadBack(@TempDir Path dir) throws Exception {
        MergeToolConfig c = config("MergeTool", "", "");
        Collection<Task> tasks = load(c, "secret");
        // Stored as the download handler does it.
        CREntrySet set = new CREntrySet();
        for (Task t : tasks) {
            // Each downloaded task is wrapped in a CREntry.
            set.addEntry(new CREntry(t));
        }
        c.setTaskFilePath(dir.resolve("tasks.csv").toString());
        try (Writer w = new FileWriter(c.getTaskFilePath())) {
            set.writeAsCsv(w);
        }

        SelectionSpec selection = new SelectionSpec();
        // Runs on the test thread with null as the first argument. It reads the CSV named by the
        // config into the selection's task source.
        new LoadCREntriesRunnable(null, selection, c).run();
        TestSupport.edt(() -> null);
        // The quotes around moved must survive the CSV round trip.
        assertEquals(Arrays.asList("12 assigned Merge fails on \"moved\" files", "13 new Show diff of selected files",
                "14 resolved Crash on empty task file"), describe(selection.getTaskSource().getTasks()));
        // The reloaded tasks equal the downloaded ones in order, status and text.
        assertEquals(describe(tasks), describe(selection.getTaskSource().getTasks()));
    }

    @Test
    void sampleClientListsTheUsersProjectsWithTheirIssues() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a UTF-8 stream on a buffer to capture the client's output, and
        // restored in finally so later output goes back to the console.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            MantisConnectSampleClient.main(url, "guest", "guest");
        } finally {
            System.setOut(stdout);
        }
        // %n yields the platform line separator, as println writes it. Expected output is the
        // version line, then the project with its id, then its issues indented by two spaces.
        assertEquals(String.format("mc_version = 1.2.19%nWebsite(2)%n  Broken link on start page(21)%n  Typo in imprint(22)%n"),
                out.toString("UTF-8"));
    }
}
