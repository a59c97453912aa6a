/*
 * Checks that building MgridPDP with no arguments fetches the policy from the policy server into a
 * local file. configure installs the project's properties as /etc/mgrid.properties, optionally
 * with another CA file, and seeds the local policy with an old line. The fetched copy must match
 * etc/policy.xml and permit the sample request. When the CA list names a certificate the server's
 * does not chain to, the old line must remain. @After restores both files after each test.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertEquals;

import com.sun.xacml.ctx.Result;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Needs the policy server stand-in (stubs/start), which serves etc/policy.xml. */
public class PolicyFetchTest {

    /**
     * The local copy that the fetch overwrites.
     */
    private static final String LOCAL_POLICY = "/etc/grid-security/localhost-policy.xml";
    private static final List<String> OLD_POLICY = Collections.singletonList("<!-- old policy -->");

    @After
    public void restore() throws IOException {
        EtcFiles.restore();
    }

    /**
     * A null caFile keeps the project's Auth.PolicyCAFiles line. Otherwise only that line is
     * replaced.
     */
    private static void configure(String caFile) throws IOException {
        List<String> properties = Files.readAllLines(Paths.get("etc/mgrid.properties"));
        if (caFile != null)
            properties.replaceAll(line -> line.startsWith("Auth.PolicyCAFiles=")
                ? "Auth.PolicyCAFiles=" + caFile : line);
        EtcFiles.write("/etc/mgrid.properties", properties.toArray(new String[0]));
        EtcFiles.write(LOCAL_POLICY, OLD_POLICY.toArray(new String[0]));
    }

    @Test
    public void fetchesThePolicyFromTheTrustedServerAndDecidesWithIt() throws Exception {
        configure(null);
        MgridPDP pdp = new MgridPDP();
        assertEquals(Files.readAllLines(Paths.get("etc/policy.xml")),
            Files.readAllLines(Paths.get(LOCAL_POLICY)));
        Result result = (Result)pdp.evaluate("etc/request.xml").getResults().iterator().next();
        assertEquals(Result.DECISION_PERMIT, result.getDecision());
    }

    @Test
    public void keepsTheOldPolicyWhenTheServerIsNotTrusted() throws Exception {
        // The CA list points at the LDAPS certificate instead, so the test expects verification of
        // the policy server to fail.
        configure(EtcFiles.project("stubs/run/ldaps.crt"));
        new MgridPDP();
        assertEquals(OLD_POLICY, Files.readAllLines(Paths.get(LOCAL_POLICY)));
    }
}
