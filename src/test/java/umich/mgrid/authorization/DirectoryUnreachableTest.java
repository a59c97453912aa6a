/*
 * Checks that the sample policy's group rules refuse members when the directory host names cannot
 * be resolved. The class rule first points /etc/mgrid.properties at the sample policy. The
 * @BeforeClass step then removes the directory names from /etc/hosts, and both known members are
 * expected not to be permitted as members.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Runs in its own JVM, before it has looked up the directories' host names. */
public class DirectoryUnreachableTest {

    @ClassRule
    public static final ExternalResource properties = EtcFiles.samplePolicy();

    @BeforeClass
    public static void unmapTheDirectories() throws IOException {
        // Every other hosts line is kept, so only the mappings for names containing ldap.example
        // go away.
        String[] hosts = Files.lines(Paths.get("/etc/hosts"))
            .filter(line -> !line.contains("ldap.example")).toArray(String[]::new);
        EtcFiles.write("/etc/hosts", hosts);
    }

    @Test
    public void groupRulesDoNotPermitWithoutTheirDirectory() {
        assertFalse(MgridPEPTest.permittedAsMember(MgridPEPTest.ALICE));
        assertFalse(MgridPEPTest.permittedAsMember("bob"));
    }
}
