package umich.mgrid.authorization;

import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in its own JVM, before it has looked up the directories' host names. */
public class DirectoryUnreachableTest {

    @BeforeClass
    public static void unmapTheDirectories() throws IOException {
        EtcFiles.write("/etc/mgrid.properties",
            "Auth.PolicyFiles=" + EtcFiles.project("etc/policy.xml"));
        String[] hosts = Files.lines(Paths.get("/etc/hosts"))
            .filter(line -> !line.contains("ldap.example")).toArray(String[]::new);
        EtcFiles.write("/etc/hosts", hosts);
    }

    @AfterClass
    public static void restore() throws IOException {
        EtcFiles.restore();
    }

    @Test
    public void groupRulesDoNotPermitWithoutTheirDirectory() {
        assertFalse(MgridPEPTest.permittedAsMember(MgridPEPTest.ALICE));
        assertFalse(MgridPEPTest.permittedAsMember("bob"));
    }
}
