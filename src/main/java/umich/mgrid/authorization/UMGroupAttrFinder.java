/*
 * Supplies the XACML engine with a subject's group names by reading the subject's uniqname value
 * from the request and searching an LDAP directory for groups that list that user as a member.
 * findAttribute first checks that the constructor built all four URIs. It answers any non-subject
 * designator, or any other id or type, with an empty bag, and it needs exactly one uniqname value
 * before it calls getGroups. getGroups builds the member DN, escapes it into a filter, collects
 * each matching group's cn into a string bag, and turns any naming error into a processing-error
 * status.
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

/**
 * UMGroupAttrFinder is a simple AttributeFinderModule which returns
 * group-name attribute based on connecting to a LDAP where group 
 * information is stored.
 */
public class UMGroupAttrFinder extends AttributeFinderModule {

		/**
		 * The logger is fetched under MgridAuthServer's class name, so these messages go to the
		 * same named logger as the server's.
		 */
		private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());

		// This is the attribute id it can find
		private static final String GROUP_ATTR_ID = MgridPEP.UMGROUP_ATTR_ID;
		private static final String GROUP_ATTR_TYPE = "http://www.w3.org/2001/XMLSchema#string";

		private static final String USER_ATTR_ID = MgridPEP.UNIQNAME_ATTR_ID;
		private static final String USER_ATTR_TYPE = "http://www.w3.org/2001/XMLSchema#string";

		/**
		 * Each URI stays null if its parse fails in the constructor; findAttribute checks all four
		 * and returns a processing error instead of searching.
		 */
		private URI userId = null;
		private URI userIdType = null;
		private URI groupId = null;
		private URI groupIdType = null;

		private String LDAPS = "ldaps://ldap.directory.example:636";
		private String LDAPS_CTX = "ou=User Groups,ou=Groups,dc=directory,dc=example";

  		public UMGroupAttrFinder () {
	  		try {
		  		userId = new URI(USER_ATTR_ID);
	    		userIdType = new URI(USER_ATTR_TYPE);
	    		groupId = new URI(GROUP_ATTR_ID);
		  		groupIdType = new URI(GROUP_ATTR_TYPE);
	  		} catch (URISyntaxException e) {
		  		logger.log(Level.SEVERE, "URI error: ",e);
	  		}
    	}

  		public boolean isDesignatorSupported() {
	  		return true;
  		}

  		/**
  		 * Only subject designators are advertised, which matches findAttribute returning an empty
  		 * bag for every other designator type.
  		 */
  		public Set getSupportedDesignatorTypes() {
	  		Set types = new HashSet();
	  		types.add(new Integer(AttributeDesignator.SUBJECT_TARGET));
	  		return types;
  		}

		/**
		 * Returns null instead of a set if the group id fails to parse.
		 */
		public Set getSupportedIds() {
	  		Set ids = new HashSet();
	  		try {
		  	 	ids.add(new URI(GROUP_ATTR_ID));
	  		} catch (URISyntaxException e) {
		  		logger.log(Level.SEVERE, "URI error: ",e);
		  		return null;
	  		}
	  		return ids;
    	}

		public EvaluationResult findAttribute(URI attributeType, URI attributeId,
			URI issuer, URI subjectCategory, EvaluationCtx context, int designatorType) {

	  		if (userId == null || userIdType == null || 
					groupId == null || groupIdType == null) {
		  		ArrayList code = new ArrayList();
				code.add(Status.STATUS_PROCESSING_ERROR);
				Status status = new Status(code,"GroupAttrFinder init failed");
				return new EvaluationResult(status);
	  		}

	  		// Only subject attributes are supported
	  		if (designatorType != AttributeDesignator.SUBJECT_TARGET) {
		  		return new EvaluationResult(BagAttribute.createEmptyBag(attributeType));
	   		}

	  		// Make sure this has the right id and type
	  		if (attributeType.toString().equals(GROUP_ATTR_TYPE) &&
		 			attributeId.toString().equals(GROUP_ATTR_ID)) {
		  		// Looks up the uniqname attribute that MgridPEP sets from the USERID part of a DN
		  		// or from a plain user id, in the same subject category being asked about.
		  		EvaluationResult result =
			  			context.getSubjectAttribute(userIdType, userId, subjectCategory);

		  		if (result.indeterminate()) {
			  		return result;
		  		}

		  		BagAttribute bag = (BagAttribute)result.getAttributeValue();
		  		// Zero or several uniqname values cannot name one directory entry, so both cases
		  		// give a processing error rather than an empty group set.
		  		if (bag.size() != 1) {
		  			ArrayList code = new ArrayList();
						code.add(Status.STATUS_PROCESSING_ERROR);
		  			Status status = new Status(code,"couldn't find user's identifier");
			  		return new EvaluationResult(status);
		  		}

		  		StringAttribute user = (StringAttribute)bag.iterator().next();
		  		return getGroups(user);

	  		} else {
		  		return new EvaluationResult(BagAttribute.createEmptyBag(attributeType));
	  		}
		}

		private EvaluationResult getGroups(StringAttribute user) {
		
			HashSet groups = new HashSet();
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY,
								"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, LDAPS);
	    	env.put(Context.REFERRAL, "follow");
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			env.put(Context.SECURITY_AUTHENTICATION, "none");

			// For example, user "abc" gives "uid=abc,ou=People,dc=directory,dc=example"; a null
			// user or value leaves the uid part empty.
			StringBuffer member = new StringBuffer("uid=");
			if (user != null && user.getValue() != null) {
				member.append(user.getValue());
			}
			member.append(",ou=People,dc=directory,dc=example");

			DirContext ctx = null;
			try {

	    		ctx = new InitialDirContext(env);
	
	    		StringBuffer filter = new StringBuffer("member=");
	    		// Escaping stops characters such as * or ( in the user id from changing the
	    		// filter's structure; "a*b" becomes "a\2ab" and matches only that literal text.
	    		filter.append(escapeFilterValue(member.toString()));
	
	    		SearchControls ctls = new SearchControls();
	    		// Subtree scope searches every entry below LDAPS_CTX, not only its direct
	    		// children.
	    		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

	    		NamingEnumeration answer = ctx.search(LDAPS_CTX, filter.toString(), ctls);
	
	    		while (answer.hasMoreElements()) {
		    		SearchResult sr = (SearchResult) answer.next();
		    		Attributes attrs = sr.getAttributes();
		    		// Each matching group adds its first cn value; the HashSet collapses duplicate
		    		// names.
		    		StringAttribute group_cn = new StringAttribute((String)attrs.get("cn").get());
		    		groups.add(group_cn);
	    		}

	    		ctx.close();
			} catch (NamingException e) { 
				// The context is also closed on failure, and a close error is ignored so that the
				// original LDAP error is the one reported.
				if (ctx != null) {
					try { ctx.close(); } catch (NamingException ce) { }
				}
	    		ArrayList code = new ArrayList();
				code.add(Status.STATUS_PROCESSING_ERROR);
				Status status = new Status(code,"LDAP error: "+e);
				logger.log(Level.SEVERE, "LDAP error: ",e);
				return new EvaluationResult(status);
			}
	
	    	// An empty bag here means the search succeeded but found no groups.
	    	return new EvaluationResult(new BagAttribute(groupIdType, groups));
		}

		// Escapes LDAP search filter metacharacters (RFC 4515)
		private static String escapeFilterValue(String value) {
			StringBuffer escaped = new StringBuffer();
			// The loop works one character at a time, so the backslash of an escape it has just
			// added is never escaped again.
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
					case '\\': escaped.append("\\5c"); break;
					case '*': escaped.append("\\2a"); break;
					case '(': escaped.append("\\28"); break;
					case ')': escaped.append("\\29"); break;
					case '\0': escaped.append("\\00"); break;
					default: escaped.append(c);
				}
			}
			return escaped.toString();
		}
}
