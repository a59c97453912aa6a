/*
 * Runs MgridAuthServer the way main does, on a thread that calls getRequests until it returns
 * false. Each request goes over its own localhost TCP connection as lines of DN, resource and
 * action, and the reply is read until the server closes. The test expects the user name for a
 * permitted DN, an empty reply for a denial or an empty connection, service continuing afterwards,
 * and the shutdown action ending the loop. It also checks that the log file is appended to.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;

/** Needs the directory stand-ins (stubs/start). */
public class MgridAuthServerTest {

    /**
     * This must match the Auth.pep_port written into the properties.
     */
    private static final int PORT = 7797;
    private static final String ALICE = "/O=Grid/OU=example/CN=Alice Member";

    @AfterClass
    public static void restore() throws IOException {
        EtcFiles.restore();
    }

    /**
     * shutdownOutput gives the server end of input, and readAllBytes waits for the server to
     * close. The 30 s timeout keeps a hung server from blocking the test forever.
     */
    private static String ask(String... lines) throws IOException {
        try (Socket socket = new Socket("localhost", PORT)) {
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            for (String line : lines)
                out.write((line + "\n").getBytes("UTF-8"));
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void answersPermittedUsersSurvivesAnEmptyConnectionLogsAndShutsDown() throws Exception {
        File logFile = File.createTempFile("mgrid-auth", ".log");
        logFile.deleteOnExit();
        // Seeding the log lets the test check that the server appends rather than truncates.
        Files.write(logFile.toPath(), "earlier entry\n".getBytes("UTF-8"));
        EtcFiles.write("/etc/mgrid.properties", "Auth.pep_port=" + PORT, "Auth.LogLevel=INFO",
            "Auth.LogFile=" + logFile, "Auth.PolicyFiles=" + EtcFiles.project("etc/policy.xml"));

        // As main runs it
        MgridAuthServer daemon = new MgridAuthServer();
        Thread loop = new Thread(() -> {
            try {
                while (daemon.getRequests());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        loop.start();

        assertEquals("alice", ask(ALICE, "gatekeeper", "jobmanager"));
        assertEquals("", ask("nobody", "gatekeeper", "jobmanager"));
        // A connection with no lines at all must get an empty reply, and the next request must
        // still be served.
        assertEquals("", ask());
        assertEquals("alice", ask(ALICE, "gatekeeper", "jobmanager"));

        // The shutdown action comes from a denied DN, yet the loop is expected to end within the
        // 30 s join.
        assertEquals("", ask("nobody", "gatekeeper", "shutdown"));
        loop.join(30000);
        assertFalse(loop.isAlive());

        String log = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
        assertTrue(log.startsWith("earlier entry"));
        assertTrue(log, log.contains("AuthPermitted: " + ALICE));
        assertTrue(log.contains("AuthDenied (no applicable policy): nobody"));
    }
}
