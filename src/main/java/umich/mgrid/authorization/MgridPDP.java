/*
 * Builds a Sun XACML PDP from policy files and evaluates requests with it. The default constructor
 * reads the properties file and splits Auth.PolicyFiles on whitespace. When Auth.PolicyServer is
 * set, it first downloads this host's policy into a fixed local file; that file is loaded only if
 * it also appears in the list. createPDP wires a file policy module, four attribute finder modules
 * and a function factory extended with TimeInRangeFunction. main evaluates one request file
 * against the policies given on the command line and prints the XML response.
 */
package umich.mgrid.authorization;

import com.sun.xacml.Indenter;
import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.ParsingException;
import com.sun.xacml.cond.FunctionFactory;
import com.sun.xacml.cond.FunctionFactoryProxy;
import com.sun.xacml.cond.StandardFunctionFactory;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.finder.AttributeFinder;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.impl.CurrentEnvModule;
import com.sun.xacml.finder.impl.FilePolicyModule;
import com.sun.xacml.finder.impl.SelectorModule;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MgridPDP
{

    private PDP pdp;
    private Properties properties = new Properties();
    private static String propfile = "/etc/mgrid.properties";
    /**
     * Destination that fetchPolicyFile overwrites with the downloaded policy.
     */
    private static String localPolicyFile = "/etc/grid-security/localhost-policy.xml";
    private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());
    
    /**
    * Constructor that reads the list of policy files from the properties file
    */
    public MgridPDP() throws FileNotFoundException, IOException 
    {
              // A missing properties file throws FileNotFoundException out of the constructor.
              FileInputStream in = new FileInputStream(propfile);
              properties.load(in);
              in.close();

			// Get policy files associated with this server
			String policy_property = properties.getProperty("Auth.PolicyFiles");
            // Auth.PolicyFiles must be present. For example, "a.xml  b.xml" splits into two paths,
            // since runs of whitespace count as one separator.
            String[] policyFiles = policy_property.split("\\s+");
			
            // Get the latest policy (if required)
            this.fetchPolicyFile(
                properties.getProperty("Auth.PolicyServer") );
 
        createPDP(policyFiles);
    }

    /**
    * Constructor that takes in list of filenames
    * @param policyFiles The list of affected policy files
    */
    public MgridPDP(String[] policyFiles) 
    {
        createPDP(policyFiles);
    }

    /**
     * Builds a trust store from the whitespace-separated certificate files in Auth.PolicyCAFiles,
     * using each path as its alias. It installs the result as the default socket factory for every
     * HttpsURLConnection in the JVM. Any failure returns false and leaves the previous default in
     * place.
     */
    private boolean initSSLContext() {
        String policyCerts = this.properties.getProperty("Auth.PolicyCAFiles");
        String certfiles[] = policyCerts.split("\\s+");
        try {
            // Create empty keystore
            KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments creates an empty store ready for entries.
            truststore.load(null, null);

            // Add each trusted source entry
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for(int i = 0; i < certfiles.length; i++)
            {
                // Create input stream on DER encoded certificates
                BufferedInputStream bis = new BufferedInputStream(
                    new FileInputStream(certfiles[i]) );

                Certificate cacert = cf.generateCertificate(bis);
                truststore.setCertificateEntry(certfiles[i], cacert);

                bis.close();
            }

            // Update the SSLContext
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509"); 
            tmf.init(truststore);
            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory( ctx.getSocketFactory() );
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, 
                "Error updating keystore", e);
            return false;
        }

        return true;
    }

    /**
     * The policy URL is the server value plus /policy/ plus this host's name plus .xml; a server S
     * on host h gives S/policy/h.xml. Errors are only logged, so construction goes on with
     * whatever local file exists.
     */
    private void fetchPolicyFile(String policy_server)
    {
      if(policy_server == null)
      {
        return; // no policy
      }

      // Verify the policy server against the configured certificate authorities
      if(this.properties.getProperty("Auth.PolicyCAFiles") != null && !initSSLContext())
      {
        logger.severe("Not fetching " + localPolicyFile + " from " + policy_server);
        return;
      }

      try {
          InetAddress addr = InetAddress.getLocalHost();
          String policy_url = policy_server + "/policy/" +
            addr.getHostName() + ".xml";

          URLConnection connection = new URL(policy_url).openConnection();

          BufferedReader in = new BufferedReader( new InputStreamReader(
            connection.getInputStream()) );
          // The local file is truncated as soon as it is opened, then rewritten one line at a
          // time.
          PrintWriter out = new PrintWriter( new FileWriter( 
                  localPolicyFile ) );

          String data;
          data = in.readLine();
          while(data != null)
          {
              out.println(data);
              data = in.readLine();
          }
          in.close();
          out.close();
      } catch (Exception e) { 
          logger.log(Level.SEVERE, 
            "Error fetching " + localPolicyFile + " from " + policy_server, e);
      }

    }

    /**
     * Paths that do not exist are logged and skipped, so the PDP is still built from the remaining
     * files, possibly none.
     */
    private void createPDP(String[] policyFiles) 
    {
        // Add each existing policy file to the policy module
			FilePolicyModule filePolicyModule = new FilePolicyModule();
            for(int i=0; i < policyFiles.length; i++)
            {
                File policy = new File(policyFiles[i]);
                if(policy.exists())
                {
                    filePolicyModule.addPolicy(policyFiles[i]);
                }
                else
                {
                    this.logger.warning("Policy file not found " + policyFiles[i]);
                }
            }

		    // Define the PolicyFinder modules
                PolicyFinder policyFinder = new PolicyFinder();
                Set policyModules = new HashSet();
                policyModules.add(filePolicyModule);
                policyFinder.setModules(policyModules);
                		
        // Define the AttributeFinder modules
			CurrentEnvModule        envAttributeModule = new CurrentEnvModule();
			UMGroupAttrFinder     UMGroupAttributeModule = new UMGroupAttrFinder();
			MgridAttrFinder    MgridGroupAttributeModule = new MgridAttrFinder();
			SelectorModule selectorAttributeModule = new SelectorModule();

				AttributeFinder attributeFinder = new AttributeFinder();
				// The list keeps the modules in the order added here.
				List attributeModules = new ArrayList();
				attributeModules.add(envAttributeModule);
				attributeModules.add(UMGroupAttributeModule);
				attributeModules.add(MgridGroupAttributeModule);
				attributeModules.add(selectorAttributeModule);
				attributeFinder.setModules(attributeModules);


        // Setup local function factory
        FunctionFactoryProxy proxy = StandardFunctionFactory.getNewFactoryProxy(); 
        // The function is registered only in the condition factory, so policies can use it inside
        // Conditions.
        FunctionFactory factory = proxy.getConditionFactory();

        // Add function for determining time in range
        factory.addFunction( new TimeInRangeFunction() );

        // Set the functions as default
        FunctionFactory.setDefaultFactory(proxy);

		// Generate PDP without a resource finder
		pdp = new PDP(new PDPConfig(attributeFinder, policyFinder, null)); 
    }

    /**
    * Perform Access decision.
    * @param requestFile The name of the file holding the access request
    */
    public ResponseCtx evaluate(String requestFile) throws IOException, ParsingException
	{
        // Parses the request XML from the named file, then delegates to the PDP.
        RequestCtx request = RequestCtx.getInstance(new FileInputStream(requestFile));

	    return pdp.evaluate(request);
	}

    /**
	* Perform Access decision.
	* @param request The access request as a RequestCtx object
	*/
	public ResponseCtx evaluate(RequestCtx request) throws IOException, ParsingException
	{
	    
		return pdp.evaluate(request);
	}
	
	/**
	 * Requires a request file and at least one policy file; with fewer arguments it prints usage
	 * and exits with status 1.
	 */
	public static void main(String[] args) throws Exception
	{
        // Parse the arguments.
        if (args.length < 2)
		{
            System.err.println("Usage: request policy [policies]");
            System.exit(1);
        }

        String requestFile = args[0];

			// Every argument after the request file is treated as a policy path, and the
			// properties file is not read on this path.
			String[] policyFiles = new String[args.length - 1];

			// initialize the policy files
            for(int i = 1; i < args.length; i++)
			{
				policyFiles[i-1] = args[i];
			}

		MgridPDP mgridPDP = new MgridPDP(policyFiles);
        ResponseCtx response = mgridPDP.evaluate(requestFile);

        // Write the response as XML
        response.encode(System.out, new Indenter());
    }
}
