/*
 * Runs a single-threaded authorization service on a TCP port. Each connection sends three lines
 * (user DN, resource, service). MgridPEP evaluates them, and if access is permitted and a local
 * user name is found, that name is written back without a newline before the streams close. main
 * keeps calling getRequests until it returns false, which happens on an accept or stream failure
 * or when the service line equals the shutdown command. The properties are loaded before the
 * socket opens, so a port override applies.
 */
package umich.mgrid.authorization;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MgridAuthServer 
{

	/**
	 * Default port; Auth.pep_port replaces it when the properties file loads.
	 */
	private int PEP_PORT = 7777;  // Port to listen to for PEP request
	/**
	 * Connection fields are overwritten on every accept, so only one request is handled at a time.
	 */
	ServerSocket server = null;
    Socket client = null;
	BufferedReader in = null;
	PrintWriter out = null;

	private Properties properties = new Properties();
	private static String propfile = "/etc/mgrid.properties";
    private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());
    /**
     * A service name that, once its request has been processed, makes getRequests return false and
     * ends main's loop.
     */
    private String shutdown_command = "shutdown";

    protected void finalize() {
        try {
          if(server != null) {
            server.close();
          }
        } catch(IOException e) { }
    }

    /**
     * Listens only on the loopback interface with a backlog of 50, and exits the process if the
     * port cannot be bound.
     */
    public MgridAuthServer()
	{
        initProperties();

        try {
            server = new ServerSocket(PEP_PORT, 50,
                    InetAddress.getByName("localhost"));
        } catch (IOException e) {
			logger.log(Level.SEVERE,
				"Could not listen on port " + PEP_PORT, e);
		    System.exit(-1);
		}
    }

    /**
     * Passing true binds on all local interfaces rather than only loopback; passing false creates
     * no socket.
     */
    public MgridAuthServer(boolean open_socket)
	{
        initProperties();

        if(open_socket) {
          try {
              server = new ServerSocket(PEP_PORT);
          } catch (IOException e) {
              logger.log(Level.SEVERE,
                  "Could not listen on port " + PEP_PORT, e);
              System.exit(-1);
          }
        }
    }

    /**
     * If the file cannot be read, every setting keeps its default. A non-numeric port or an
     * unknown log level throws out of the constructor.
     */
    private void initProperties() {
        try {
           FileInputStream in = new FileInputStream(propfile);
           properties.load(in);
           in.close();
        } catch (Exception e) {
            return;
        }

        String port = properties.getProperty("Auth.pep_port",String.valueOf(this.PEP_PORT));
        PEP_PORT = Integer.valueOf(port);
        shutdown_command = properties.getProperty("Auth.shutdown",shutdown_command);
           
		// Get Mgrid properties
		String levelBuf = properties.getProperty("Auth.LogLevel","SEVERE");
		Level debugLevel = Level.parse(levelBuf);
		logger.setLevel(debugLevel);

        // Optional logfile
		String authfile = properties.getProperty("Auth.LogFile");
		if(authfile == null) {
		    return;
		}
		FileHandler filehandler;
        try {
          // Opens the log file in append mode, so restarts add to the existing log.
          filehandler = new FileHandler(authfile, true);
		  logger.addHandler(filehandler);
        } catch (IOException e) {
          logger.log(Level.SEVERE, 
            "MgridAuthServer unable to add logfile handler "+authfile, e);
        }
    }

    /**
     * Returns true to keep serving. A rejected remote client also returns true, so one bad peer
     * does not stop the loop.
     */
    public boolean getRequests() throws IOException
	{
        String service = null;

        try {
            // Wait for a connections 
            client = server.accept();

            // Check that the client is on the local host.
            InetAddress client_addr = client.getInetAddress();
            // Accepts a peer whose address is loopback or equal to this host's own address.
            if( !client_addr.isLoopbackAddress() &&
                !client_addr.equals(InetAddress.getLocalHost()) )
            {
                logger.severe("Accept rejected from remote host " +
                    client_addr.toString());
                client.close();
                return true;
            }

        } catch (IOException e) {
			logger.log(Level.SEVERE,
				"Accept failed on port " + PEP_PORT, e);
            return false;
        }
        try {
            // Prepare to read and write to socket
            in = new BufferedReader(
                    new InputStreamReader(client.getInputStream()));
            out = new PrintWriter(client.getOutputStream(), true);
        } catch (IOException e) {
			logger.log(Level.SEVERE,
             "InputStream failure on port " + PEP_PORT, e);
            return false;
		}

        try {
            // Read in the user DN, resource contacted, 
            // and the service contacted
            String user_dn = in.readLine();
            String resource = in.readLine();
            service = in.readLine();

            // If the client closes early, the missing lines arrive as null and are passed to
            // MgridPEP as they are.
            MgridPEP pep = new MgridPEP(user_dn, resource, service);
		    pep.sendRequest();

			// Send username to client if permitted
			if(pep.getDecision())
			{
				String localUserId = pep.getUserName();

				if(localUserId != null)
				{				
					// A denial, or a permit with no mapped name, closes the connection with
					// nothing written, so the client sees an empty reply.
					out.print(localUserId);
					out.flush();
				}
			}

		} catch (IOException e) {
			logger.log(Level.SEVERE,
				"Read/Write failed on port " + PEP_PORT, e);
		}

        in.close();
        out.close();

        // The shutdown check comes after the request has been evaluated, so the shutdown request
        // itself is also authorized and answered.
        if( service != null && service.equals(shutdown_command) ) {
          return false;
        }
		return true;
	}
	
	public static void main(String args[]) throws Exception
	{
        MgridAuthServer auth = new MgridAuthServer();
		while(auth.getRequests());
	}


}
