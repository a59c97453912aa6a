/*
 * Tests guest account pools end to end. configure builds a temporary home directory and writes one
 * policy per pool, whose GuestUserId obligation carries the pool's base, count and format. It
 * lists all of them in Auth.PolicyFiles, together with the home directory and a short debug grace
 * period. Each test then asks MgridPEP, or in one case UserMap directly, for guest names and
 * checks which account each DN receives. The home, the saved property lines and the /etc file
 * backed up by EtcFiles are shared by every test; restore puts the file back after the class.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Guest pools, each named by the GuestUserId obligation of a policy for its own resource. */
public class GuestAccountTest {

    /**
     * This is written as Auth.debug_grace_period. The recycling test sleeps GRACE_MS + 500 = 2000
     * ms so that its accounts are idle past it.
     */
    private static final int GRACE_MS = 1500;
    /**
     * An account is a folder here named by its id, such as dg001. tag reads the .mgrid file inside
     * it.
     */
    private static File home;
    /**
     * These lines are kept so a test that rewrites the properties can write the shared ones back.
     */
    private static String[] properties;

    /**
     * For example, assignment("UserIdCount", "integer", "3") gives an assignment typed
     * XMLSchema#integer whose value is 3.
     */
    private static String assignment(String id, String type, String value) {
        return "<AttributeAssignment AttributeId='umich:mgrid:attrid:" + id
            + "' DataType='http://www.w3.org/2001/XMLSchema#" + type + "'>" + value
            + "</AttributeAssignment>";
    }

    /**
     * A null base, count or format leaves that assignment out of the obligation, which the
     * incomplete pool cases rely on.
     */
    private static String pool(String resource, String base, String count, String format)
            throws IOException {
        String obligation = (base == null ? "" : assignment("UserIdBase", "string", base))
            + (count == null ? "" : assignment("UserIdCount", "integer", count))
            + (format == null ? "" : assignment("UserIdFormat", "string", format));
        // The policy applies only when resource-id equals the pool name. Its one rule permits any
        // subject and action, and it attaches the obligation on permit.
        String policy = "<Policy xmlns='urn:oasis:names:tc:xacml:1.0:policy' PolicyId='" + resource
            + "' RuleCombiningAlgId='urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:permit-overrides'>"
            + "<Target><Subjects><AnySubject/></Subjects><Resources><Resource>"
            + "<ResourceMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:string-equal'>"
            + "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>" + resource
            + "</AttributeValue><ResourceAttributeDesignator DataType='http://www.w3.org/2001/XMLSchema#string'"
            + " AttributeId='urn:oasis:names:tc:xacml:1.0:resource:resource-id'/></ResourceMatch>"
            + "</Resource></Resources><Actions><AnyAction/></Actions></Target>"
            + "<Rule RuleId='guests' Effect='Permit'/><Obligations>"
            + "<Obligation ObligationId='umich:mgrid:obl:GuestUserId' FulfillOn='Permit'>"
            + obligation + "</Obligation></Obligations></Policy>";
        // The returned path becomes one entry of the space-separated Auth.PolicyFiles list.
        File file = new File(home, resource + ".xml");
        Files.write(file.toPath(), policy.getBytes("UTF-8"));
        return file.getPath();
    }

    @BeforeClass
    public static void configure() throws IOException {
        home = Files.createTempDirectory("mgrid-home").toFile();
        // For example, digits has base dg, count 3 and format 000, and the tests expect dg001 then
        // dg002. letters has lt, 30 and aa, and they expect ltaa then ltab.
        String policies = String.join(" ",
            pool("digits", "dg", "3", "000"), pool("letters", "lt", "30", "aa"),
            pool("full", "fu", "1", "0"), pool("recycled", "rc", "1", "0"),
            pool("busy", "bz", "1", "0"), pool("nobase", null, "2", "0"),
            pool("noformat", "nf", "2", null), pool("nocount", "nc", null, "0"),
            pool("badformat", "bf", "2", "0a"));
        // A home folder is made for each account id the tests expect to be handed out, including
        // mo1 for the UserMap test.
        for (String id : new String[] {"dg001", "dg002", "ltaa", "ltab", "fu1", "rc1", "bz1", "mo1"})
            new File(home, id).mkdir();
        properties = new String[] {"Auth.PolicyFiles=" + policies,
            "Auth.home_dir=" + home + "/", "Auth.debug_grace_period=" + GRACE_MS};
        // The file's earlier contents are saved on this first write, so restore at class end can
        // put them back.
        EtcFiles.write("/etc/mgrid.properties", properties);
    }

    @AfterClass
    public static void restore() throws IOException {
        EtcFiles.restore();
    }

    // The guest map is keyed by DN alone, so each pool gets its own DNs
    private static String guest(String dn, String pool) {
        // Passing the pool name as the resource makes only that pool's policy apply.
        MgridPEP pep = new MgridPEP(dn, pool, "jobmanager");
        pep.sendRequest();
        // Every pool policy permits, so a null name comes from account assignment rather than from
        // a denial.
        assertTrue(pep.getDecision());
        return pep.getUserName();
    }

    /**
     * The first line of the account's .mgrid file, which the tests expect to hold the DN the
     * account was given to.
     */
    private static String tag(String id) throws IOException {
        return Files.readAllLines(new File(home, id + "/.mgrid").toPath()).get(0);
    }

    @Test
    public void eachDnGetsItsOwnAccountAndKeepsIt() throws IOException {
        assertEquals("dg001", guest("/O=Grid/CN=digits One", "digits"));
        assertEquals("dg002", guest("/O=Grid/CN=digits Two", "digits"));
        // Asking again with the first DN must return its existing account, not the next free one.
        assertEquals("dg001", guest("/O=Grid/CN=digits One", "digits"));
        assertEquals("/O=Grid/CN=digits Two", tag("dg002"));

        assertEquals("ltaa", guest("/O=Grid/CN=letters One", "letters"));
        assertEquals("ltab", guest("/O=Grid/CN=letters Two", "letters"));
    }

    @Test
    public void aGuestsObligationsGiveItsPoolAndNoGroups() {
        MgridPEP pep = new MgridPEP("/O=Grid/CN=listed", "digits", "jobmanager");
        pep.sendRequest();
        assertTrue(pep.getDecision());
        assertEquals(0, pep.getGroupAccess().length);
        // Obligations are looked up by obligation id. Each one maps attribute ids to their string
        // values, so the count comes back as "3".
        Map obligation = (Map)pep.getObligationList().get(MgridPEP.UID_OBLIGATION_ID);
        assertEquals("dg", obligation.get(MgridPEP.UID_BASE_ATTR_ID));
        assertEquals("3", obligation.get(MgridPEP.UID_COUNT_ATTR_ID));
    }

    @Test
    public void aFullPoolGivesNoName() {
        // A count of 1 allows only fu1, so a second DN gets no name.
        assertEquals("fu1", guest("/O=Grid/CN=full One", "full"));
        assertNull(guest("/O=Grid/CN=full Two", "full"));
    }

    @Test
    public void aGracePeriodOfAMonthKeepsAnAccountInUse() throws IOException {
        // The UserMap is built while the file gives Auth.grace_period=30 and no debug period. The
        // shared lines are written back at once, so this depends on UserMap reading its settings
        // when constructed.
        EtcFiles.write("/etc/mgrid.properties", "Auth.grace_period=30", "Auth.home_dir=" + home + "/");
        UserMap month = new UserMap();
        EtcFiles.write("/etc/mgrid.properties", properties);
        // Base mo, count 1 and format 0 give mo1. mo has no policy, so UserMap is called directly.
        assertEquals("mo1", month.getGuestUserId("/O=Grid/CN=month One", "mo", 1, "0"));
        // mo1 was just handed out and is still within the longer grace period, so the
        // single-account pool is full.
        assertNull(month.getGuestUserId("/O=Grid/CN=month Two", "mo", 1, "0"));
    }

    @Test
    public void anIdleAccountIsRecycledUnlessItsMgridFolderHoldsFiles() throws Exception {
        assertEquals("rc1", guest("/O=Grid/CN=recycled One", "recycled"));
        assertEquals("bz1", guest("/O=Grid/CN=busy One", "busy"));
        // The file placed under bz1/.globus/mgrid is what makes bz1 count as busy. The sleep then
        // pushes both accounts past the 1500 ms grace period.
        File jobs = new File(home, "bz1/.globus/mgrid");
        jobs.mkdirs();
        new File(jobs, "job").createNewFile();
        Thread.sleep(GRACE_MS + 500);

        // rc1 is idle and its folder holds nothing, so it goes to the new DN and its tag is
        // rewritten. bz1 keeps its owner, and its pool has no other account.
        assertEquals("rc1", guest("/O=Grid/CN=recycled Two", "recycled"));
        assertEquals("/O=Grid/CN=recycled Two", tag("rc1"));
        assertNull(guest("/O=Grid/CN=busy Two", "busy"));
    }

    @Test
    public void anIncompletePoolGivesNoName() {
        // Each pool lacks one of base, format or count, or has format "0a", and each is expected
        // to give no name.
        assertNull(guest("/O=Grid/CN=nobase One", "nobase"));
        assertNull(guest("/O=Grid/CN=noformat One", "noformat"));
        assertNull(guest("/O=Grid/CN=nocount One", "nocount"));
        assertNull(guest("/O=Grid/CN=badformat One", "badformat"));
    }
}
