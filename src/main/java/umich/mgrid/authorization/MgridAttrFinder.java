/*
 * Supplies XACML subject group membership to the PDP by looking the subject up in an LDAP
 * directory. findAttribute answers only subject-target requests for the group attribute. It reads
 * the one subject identifier from the evaluation context, then getGroups searches the group
 * subtree for entries whose member value is "cn=" plus the escaped identifier, and returns their
 * cn values as a string bag. One anonymous DirContext is shared by every call:
 * initInitialDirContext opens it in the constructor and rebuilds it when a search throws, and
 * getUserID uses it to map a cn to a uid.
 */
package umich.mgrid.authorization;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.attr.AttributeDesignator;
import com.sun.xacml.attr.BagAttribute;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.cond.EvaluationResult;
import com.sun.xacml.ctx.Status;
import com.sun.xacml.finder.AttributeFinderModule;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class MgridAttrFinder extends AttributeFinderModule 
{

	/**
	 * Takes its value from MgridPEP's constant, so both classes name the same attribute id.
	 */
	private static final String GROUP_ATTR_ID = MgridPEP.MGRIDGROUP_ATTR_ID; 
	private static final String GROUP_ATTR_TYPE = "http://www.w3.org/2001/XMLSchema#string"; 
	private static final String USER_ATTR_ID   = MgridPEP.SUBJECT_ATTR_ID; 
	private static final String USER_ATTR_TYPE   = "http://www.w3.org/2001/XMLSchema#string"; 
	private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());

	/**
	 * These four URIs stay null if parsing fails in the constructor, and findAttribute then
	 * answers every query with a processing error.
	 */
	private URI userId = null;
	private URI userIdType = null;
	private URI groupId = null;
	private URI groupIdType = null;

	/**
	 * Read on each (re)connect, so a new value takes effect at the next initInitialDirContext
	 * call.
	 */
	public String LDAPS = "ldap://ldap.example:389"; // Directory Server URL

    /**
     * Shared by getGroups, getUserID and the reconnect logic; null means no directory is
     * available.
     */
    private DirContext dirctx = null;
	
	/**
	 * Search base for getGroups; the search covers the whole subtree below it.
	 */
	private String LDAPS_GROUP_CTX = "cn=Example Auth Groups, ntapOU=Example Auth," +
    "ntapAdminRealm=EXAMPLE-REALM,o=ExampleOrg,dc=example"; // LDAP groups context
	
	/**
	 * Search base for getUserID, also searched as a whole subtree.
	 */
	private String LDAPS_USER_CTX = "cn=Example Auth Users, ntapOU=Example Auth," +
    "ntapAdminRealm=EXAMPLE-REALM,o=ExampleOrg,dc=example"; // LDAP users context

    /**
     * A URI parse failure returns early with the id fields null. A connect failure leaves dirctx
     * null, but the object is still built and reports the error per request.
     */
    public MgridAttrFinder()
    {
        try
		{
            userId = new URI(USER_ATTR_ID);
            userIdType = new URI(USER_ATTR_TYPE);
            groupId = new URI(GROUP_ATTR_ID);
            groupIdType = new URI(GROUP_ATTR_TYPE); 
		} 
        catch(Exception e)
        {
			logger.log(Level.SEVERE, 
				"constructor error: ", e);
            return;
        }

		if( !initInitialDirContext() )
		{
			logger.log(Level.SEVERE, 
				"constructor error (unable to initInitialDirContext()): ");
            return;
		}
    }

    protected void finalize() throws Throwable
    {
        dirctx.close();
    }

    /**
     * Returns true only when a new context was created. It also re-parses the attribute URIs, so a
     * successful reconnect restores them as well.
     */
    private boolean initInitialDirContext()
    {
        boolean b = false;

        // The old context is closed and cleared first so that a failed reconnect leaves it null.
        // getGroups and getUserID then treat null as "no directory".
        if (dirctx != null) {
            try { dirctx.close(); } catch (NamingException e) { }
        }
        dirctx = null;
        try { 
            userId = new URI(USER_ATTR_ID);
            userIdType = new URI(USER_ATTR_TYPE);
            groupId = new URI(GROUP_ATTR_ID);
            groupIdType = new URI(GROUP_ATTR_TYPE); 

            Hashtable env = new Hashtable();
            env.put( Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
                
            env.put(Context.PROVIDER_URL, LDAPS);
            // Referrals returned by the server are chased automatically rather than surfaced as
            // exceptions.
            env.put(Context.REFERRAL, "follow");
            // Binds anonymously; no credentials are sent.
            env.put(Context.SECURITY_AUTHENTICATION, "none"); 

            dirctx = new InitialDirContext( env );
            b = true;
        } catch (Exception e) { 
            logger.log(Level.SEVERE,
                "initInitialDirContext error: ", e);
        }

        return b;
    }

	public boolean isDesignatorSupported()
    {
		return true;
	}

	/**
	 * Only subject designators are advertised, matching the first filter in findAttribute.
	 */
	public Set getSupportedDesignatorTypes()
    {
		Set types = new HashSet();
		types.add(new Integer(AttributeDesignator.SUBJECT_TARGET));
		return types;
	}

	/**
	 * Returns null instead of a set if the group id fails to parse as a URI.
	 */
	public Set getSupportedIds()
    {
		Set ids = new HashSet();
		try {
		    ids.add(new URI(GROUP_ATTR_ID));
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE,
				"URI error: ", e);
		    return null;
		}
		return ids;
	}

	/**
	 * Checks run in this order: initialization, designator type, then attribute type and id.
	 * Anything not matched gets an empty bag of the requested type, so other finder modules are
	 * not given an error for attributes this module does not handle.
	 */
	public EvaluationResult findAttribute(URI attributeType, URI attributeId,
			URI issuer, URI subjectCategory, EvaluationCtx context,
			int designatorType)
    {
		// Check initialization
		if(userId == null || userIdType == null || groupId == null || groupIdType == null)
		{
		    ArrayList code = new ArrayList();
		    code.add(Status.STATUS_PROCESSING_ERROR);
		    Status status = new Status(code, "GroupAttrFinder init failed");
		    return new EvaluationResult(status);
		}

		// We only return an value for a SUBJECT_TARGET request
		if(designatorType != AttributeDesignator.SUBJECT_TARGET) 
		    return new EvaluationResult(BagAttribute.
						createEmptyBag(attributeType));

		// We only return values for a grid:group request 
		if(attributeType.toString().equals(GROUP_ATTR_TYPE) &&
		   attributeId.toString().equals(GROUP_ATTR_ID))
		{
		    // Get the subject DN from the context 
		    EvaluationResult result = 
			context.getSubjectAttribute(userIdType,
						    userId,
						    subjectCategory);
		    // An indeterminate lookup of the subject id is passed back unchanged, keeping its
		    // original status.
		    if (result.indeterminate())
			return result;
		  
		    // Get the subject DN as a String
		    BagAttribute bag = (BagAttribute)(result.getAttributeValue());
		    // Exactly one identifier is required. For example, a subject with zero or two
		    // subject-id values gets a processing error, not a guess.
		    if(bag.size() != 1)
		    {
			ArrayList code = new ArrayList();
			code.add(Status.STATUS_PROCESSING_ERROR);
			Status status = new Status(code, "couldn't find user's identifier");
			return new EvaluationResult(status);
		    }
		    // The cast assumes the subject id was requested as an XML Schema string, which
		    // userIdType guarantees.
		    StringAttribute userDN = (StringAttribute)(bag.iterator().next());

		    // Get and return the groups for userDN
		    return getGroups(userDN);
		}

		// nothing else is supported
		return new EvaluationResult(BagAttribute.
					    createEmptyBag(attributeType));
	}

	// Escape the characters that are special in an LDAP search filter value
	private static String escapeFilterValue(String value)
	{
		if(value == null)
			return null;

		StringBuffer escaped = new StringBuffer();
		// Example: the value a*b(c) becomes a\2ab\28c\29, so it can only match literally and
		// cannot change the filter's structure.
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '\\': escaped.append("\\5c"); break;
				case '*':  escaped.append("\\2a"); break;
				case '(':  escaped.append("\\28"); break;
				case ')':  escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default:   escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * The search filter is member=cn=<escaped id>; for the id jdoe it is member=cn=jdoe. No
	 * matching groups gives an empty bag, not an error, and duplicate cn values collapse in the
	 * HashSet.
	 */
	private EvaluationResult getGroups(StringAttribute userDN)
    {
		HashSet groups = new HashSet();
		String userDNstr = userDN.getValue();

		StringBuffer member = new StringBuffer("cn=");

		if (userDN != null) { 
		  member.append(escapeFilterValue(userDNstr));
		} 

        if(dirctx == null)
        {
		    ArrayList code = new ArrayList();
		    code.add(Status.STATUS_PROCESSING_ERROR);
		    Status status = new Status(code, "LDAP error: no directory context");
		    return new EvaluationResult(status);
        }

		try {
            // Search for the user's groups
            StringBuffer filter = new StringBuffer("member=");
            filter.append(member.toString());

            SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE) ;
    
            NamingEnumeration answer = null; 
            try {
			  answer = dirctx.search(LDAPS_GROUP_CTX,
                  filter.toString(), ctls);
            } catch (NamingException e) { 
			  logger.log(Level.SEVERE,
				"LDAP error: caught javax.naming.NamingException in getGroups().  retrying once ...", e);
              // One reconnect and one retry. A second failure is thrown and caught by the outer
              // handler below, which turns it into a processing-error status.
              if( !initInitialDirContext() )
              {
			    logger.log(Level.SEVERE, "LDAP error: failed connection retry.  reraising you $100 ...");
                throw new NamingException( "failed on LDAP connection retry in getGroups()" );
              }
			  answer = dirctx.search(LDAPS_GROUP_CTX,
                  filter.toString(), ctls);
            }
			while(answer.hasMoreElements()) 
			{
				SearchResult sr = (SearchResult)answer.next();
				Attributes attrs = sr.getAttributes();

				// Each matching group entry contributes its first cn value, read as a String.
				StringAttribute group_cn = new StringAttribute(
					(String)attrs.get("cn").get());
				groups.add(group_cn);
			}

		} catch (NamingException e) {
		  ArrayList code = new ArrayList();
		  code.add(Status.STATUS_PROCESSING_ERROR);
		  Status status = new Status(code, "LDAP error: " + e);
		  logger.log(Level.SEVERE, "LDAP error: ", e);
		  return new EvaluationResult(status);
		}

		// The bag carries groupIdType, so a policy's string designator for the group id can match
		// it.
		return new EvaluationResult(new BagAttribute(groupIdType, groups));
	}

    /**
     * Returns the uid of the first entry under the user base whose cn equals the escaped DN. It
     * returns null when there is no context, no match, no uid attribute, or an LDAP failure after
     * one reconnect; any further matches are ignored.
     */
    public String getUserID(String userDN)
    {
		String userID = null;

        if(dirctx == null)
        {
            return null;
        }
    
        String filter = "cn="+escapeFilterValue(userDN);
		try {

            SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE) ;

            NamingEnumeration answer = null; 
            try {
              answer = dirctx.search(LDAPS_USER_CTX,
                  filter, ctls);
            } catch (NamingException e) { 
			  logger.log(Level.SEVERE,
				"LDAP error: caught javax.naming.NamingException in getUserID().  retrying once ...", e);
              if( !initInitialDirContext() )
              {
			    logger.log(Level.SEVERE, "LDAP error: failed connection retry.  reraising you $100 ...");
                throw new NamingException( "failed LDAP retry in getUserID()"); 
              }
              answer = dirctx.search(LDAPS_USER_CTX,
                  filter, ctls);
            }
			if(answer.hasMoreElements())
			{
				SearchResult sr = (SearchResult)answer.next();
				Attributes attrs = sr.getAttributes();
				if (attrs.get("uid") != null) {userID = (String)attrs.get("uid").get();}
			}
			answer.close();
		} catch(NamingException e) {
			logger.log(Level.SEVERE,
				"LDAP error: ", e);
		    return null;
		}

		return userID;
	}
}
