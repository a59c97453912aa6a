/*
 * Tests MgridPDP in two ways. First, main is given a request file followed by policy files, and
 * must print a Permit response with the GuestUserId obligation while skipping a policy file that
 * does not exist. Second, a PDP is built from a generated policy whose only rule permits when the
 * environment's current time lies between two environment times. decide builds each request from a
 * fixed subject and resource plus those three times, and returns the decision of the first result.
 * Because the rule can only permit, a false condition yields NotApplicable rather than Deny.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.attr.TimeAttribute;
import com.sun.xacml.ctx.Attribute;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.ctx.Subject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class MgridPDPTest {

    // MgridPEP, whose ids the attribute finders read, builds its own PDP from this file
    @ClassRule
    public static final ExternalResource properties = EtcFiles.samplePolicy();

    @Test
    public void mainPrintsThePermitForTheSampleRequestAndSkipsAMissingPolicy() throws Exception {
        // Standard output is captured with autoflush and restored in finally, so a failing main
        // does not leave output redirected.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(output, true));
        try {
            MgridPDP.main(new String[] {"etc/request.xml", "no-such-policy.xml", "etc/policy.xml"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(output.toString(), output.toString().contains("<Decision>Permit</Decision>"));
        assertTrue(output.toString().contains("umich:mgrid:obl:GuestUserId"));
    }

    // A policy that permits when current-time lies between the environment's test:lower and
    // test:upper times
    private static final String TIME_POLICY =
        "<Policy xmlns='urn:oasis:names:tc:xacml:1.0:policy' PolicyId='hours'"
        + " RuleCombiningAlgId='urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:permit-overrides'>"
        + "<Target><Subjects><AnySubject/></Subjects><Resources><AnyResource/></Resources>"
        + "<Actions><AnyAction/></Actions></Target><Rule RuleId='hours' Effect='Permit'>"
        + "<Condition FunctionId='urn:oasis:names:tc:xacml:2.0:function:time-in-range'>"
        + time("urn:oasis:names:tc:xacml:1.0:environment:current-time") + time("test:lower")
        + time("test:upper") + "</Condition></Rule></Policy>";

    /**
     * time-one-and-only reduces the named environment attribute's bag to the single xs:time that
     * time-in-range takes.
     */
    private static String time(String id) {
        return "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:time-one-and-only'>"
            + "<EnvironmentAttributeDesignator AttributeId='" + id
            + "' DataType='http://www.w3.org/2001/XMLSchema#time'/></Apply>";
    }

    /**
     * The request carries no action attributes.
     */
    private static int decide(MgridPDP pdp, String now, String lower, String upper)
            throws Exception {
        Set environment = new HashSet();
        environment.add(timeAttribute("urn:oasis:names:tc:xacml:1.0:environment:current-time", now));
        environment.add(timeAttribute("test:lower", lower));
        environment.add(timeAttribute("test:upper", upper));
        Set subjects = Collections.singleton(new Subject(Collections.singleton(
            stringAttribute("urn:oasis:names:tc:xacml:1.0:subject:subject-id", "someone"))));
        Set resource = Collections.singleton(
            stringAttribute("urn:oasis:names:tc:xacml:1.0:resource:resource-id", "gatekeeper"));
        RequestCtx request = new RequestCtx(subjects, resource, new HashSet(), environment);
        return ((Result)pdp.evaluate(request).getResults().iterator().next()).getDecision();
    }

    private static Attribute stringAttribute(String id, String value) throws Exception {
        // Each attribute is built with no issuer and no issue instant.
        return new Attribute(new URI(id), null, null, new StringAttribute(value));
    }

    private static Attribute timeAttribute(String id, String value) throws Exception {
        return new Attribute(new URI(id), null, null, TimeAttribute.getInstance(value));
    }

    @Test
    public void timeInRangeIncludesItsBoundsAndWrapsPastMidnight() throws Exception {
        File policy = File.createTempFile("hours", ".xml");
        policy.deleteOnExit();
        Files.write(policy.toPath(), TIME_POLICY.getBytes("UTF-8"));
        // This PDP is built from an explicit list of policy paths.
        MgridPDP pdp = new MgridPDP(new String[] {policy.getPath()});

        // Worked cases: 17:00:00.5 is half a second past the upper bound, so the bounds are
        // compared below whole seconds. With 22:00 to 06:00 the lower bound is later, so the range
        // wraps. 23:30 passes as later than 22:00 and 05:00 as earlier than 06:00, while 12:00
        // fails both.
        int permit = Result.DECISION_PERMIT, notApplicable = Result.DECISION_NOT_APPLICABLE;
        assertEquals(permit, decide(pdp, "12:00:00", "09:00:00", "17:00:00"));
        assertEquals(permit, decide(pdp, "09:00:00", "09:00:00", "17:00:00"));
        assertEquals(permit, decide(pdp, "17:00:00", "09:00:00", "17:00:00"));
        assertEquals(notApplicable, decide(pdp, "17:00:00.5", "09:00:00", "17:00:00"));
        assertEquals(notApplicable, decide(pdp, "08:59:59", "09:00:00", "17:00:00"));
        assertEquals(permit, decide(pdp, "23:30:00", "22:00:00", "06:00:00"));
        assertEquals(permit, decide(pdp, "05:00:00", "22:00:00", "06:00:00"));
        assertEquals(notApplicable, decide(pdp, "12:00:00", "22:00:00", "06:00:00"));
    }
}
