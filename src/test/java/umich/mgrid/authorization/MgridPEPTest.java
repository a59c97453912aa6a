/*
 * Runs the sample policy through MgridPEP against the directories' test data. The tests check the
 * user name chosen for a DN, the mgrid and campus group rules, when group access is filled in, and
 * the text main prints. decide and permittedAsMember are shared with DirectoryUnreachableTest,
 * which expects the same members refused without their directory.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** The sample policy against the directory stand-ins' data (stubs/start). */
public class MgridPEPTest {

    /**
     * A DN the tests expect the mgrid group rule to permit, with directory uid alice.
     */
    static final String ALICE = "/O=Grid/OU=example/CN=Alice Member";

    @ClassRule
    public static final ExternalResource properties = EtcFiles.samplePolicy();

    /**
     * Captures what main prints and restores System.out even if main throws.
     */
    private static String main(String... args) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(output, true));
        try {
            MgridPEP.main(args);
        } finally {
            System.setOut(stdout);
        }
        return output.toString("UTF-8");
    }

    @Test
    public void mainPrintsTheDecisionTheUserNameAndTheObligations() throws Exception {
        String permitted = main(ALICE, "gatekeeper", "jobmanager");
        // Expected layout: the decision line, then UserName, then each obligation id with its
        // attributes on tab-indented lines.
        assertTrue(permitted, permitted.contains("Request Permitted :-)\nUserName: alice\n"));
        assertTrue(permitted.contains("ObligationId: umich:mgrid:obl:GroupQuery\n"
            + "\tumich:mgrid:attrid:group-id = mgrid"));

        String denied = main("nobody", "gatekeeper", "jobmanager");
        assertTrue(denied, denied.contains("Request Denied :-(\nUserName: null"));
    }

    @Test
    public void mainWithFewerThanThreeArgumentsPrintsTheUsage() throws Exception {
        // main runs in a child JVM on the same class path so its exit status can be checked;
        // status 1 is expected. Merging stderr lets the usage text be found on either stream.
        Process process = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), MgridPEP.class.getName(), ALICE)
            .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(1, process.waitFor());
        assertTrue(output, output.contains("Usage: user-dn resource action"));
    }

    @Test
    public void groupAccessListsTheGroupQueryValuesOnlyAfterAPermit() {
        MgridPEP pep = new MgridPEP(ALICE, "gatekeeper", "jobmanager");
        pep.sendRequest();
        // Group access stays null until getDecision has run, and stays null after a denial.
        assertNull(pep.getGroupAccess());
        assertTrue(pep.getDecision());
        assertArrayEquals(new String[] {"mgrid"}, pep.getGroupAccess());
        assertNull(decide("nobody").getGroupAccess());
    }

    /**
     * getDecision is called once and its value dropped, so callers can read names and obligations
     * afterwards.
     */
    static MgridPEP decide(String user) {
        MgridPEP pep = new MgridPEP(user, "gatekeeper", "jobmanager");
        pep.sendRequest();
        pep.getDecision();
        return pep;
    }

    // Only the members' policy, with the group rules, gives the GroupQuery obligation; the
    // guests' policy may permit any DN, depending on the time of day.
    static boolean permittedAsMember(String user) {
        MgridPEP pep = decide(user);
        return pep.getDecision() && pep.getObligation(MgridPEP.GROUP_OBLIGATION_ID) != null;
    }

    @Test
    public void userNameIsTheDirectoryUidElseTheUseridPartElseTheBareId() {
        // The user names come from the directory's uid for alice, from the USERID= part of the DN
        // for dave, and from the bare id for bob.
        assertEquals("alice", decide(ALICE).getUserName());
        assertEquals("dave", decide("/O=Grid/OU=example/USERID=dave/CN=Dave Visitor").getUserName());
        assertEquals("bob", decide("bob").getUserName());
    }

    @Test
    public void mgridGroupRulePermitsMembersOnly() {
        assertTrue(permittedAsMember(ALICE));
        assertFalse(permittedAsMember("/O=Grid/OU=example/CN=Carol Other"));
    }

    @Test
    public void campusGroupRuleOverLdapsPermitsMembersOnly() {
        // bob and erin are settled by the campus group rule, which reaches its directory over
        // LDAPS.
        assertTrue(permittedAsMember("bob"));
        assertFalse(permittedAsMember("erin"));
    }
}
