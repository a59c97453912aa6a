package umich.mgrid.authorization;

import com.sun.xacml.Indenter;
import com.sun.xacml.Obligation;
import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.IntegerAttribute;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.ctx.Subject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Policy Enforcement Point for Mgrid. Provides methods to send an
 * authorization request to the XACML engine and return the results.
 */
public class MgridPEP {
    /**
     * Shared by every instance and built once in the static block below. If construction fails
     * they stay null; sendRequest checks the PDP and getUserName checks the attribute finder.
     */
    private static MgridPDP mgridPDP = null;
    private static UserMap userMap = new UserMap();
    private static MgridAttrFinder mgridAttrFinder = null;
    /**
     * Per-request state: the constructor fills the three sets and sendRequest fills response, so
     * each instance carries one request.
     */
    private Set subjectSet = null;
    private Set resourceSet = null;
    private Set actionSet = null;
    private ResponseCtx response = null;
    private String userID = null;
    private String userDN = "";
    private boolean userAuth = false;
    private Logger logger =
	Logger.getLogger(MgridAuthServer.class.getName());
	
	// Constants
    public static String SUBJECT_ATTR_ID = 
	"urn:oasis:names:tc:xacml:1.0:subject:subject-id";
    public static String UNIQNAME_ATTR_ID =
	"umich:mgrid:attrid:UniqName";
    public static String UID_OBLIGATION_ID=
	"umich:mgrid:obl:GuestUserId"; 
    public static String UID_BASE_ATTR_ID =
	"umich:mgrid:attrid:UserIdBase"; 
    public static String UID_COUNT_ATTR_ID =
	"umich:mgrid:attrid:UserIdCount"; 
    public static String UID_FORMAT_ATTR_ID =
	"umich:mgrid:attrid:UserIdFormat"; 
    public static final String UMGROUP_ATTR_ID =
	"umich:mgrid:attrid:um-group-id"; 
    public static final String MGRIDGROUP_ATTR_ID =
	"umich:mgrid:attrid:mgrid-group-id";
    public static String GROUP_OBLIGATION_ID=
	"umich:mgrid:obl:GroupQuery"; 
	
    static {
		// A failure is only printed, not rethrown, so the class still loads with null
		// collaborators instead of failing at first use.
		try {
	    	mgridPDP = new MgridPDP();
	    	mgridAttrFinder = new MgridAttrFinder();
		} catch (Exception e) {
	    	e.printStackTrace();
		}
    }

    private MgridPEP() {}

	/**
	 * Constructor.
	 * @param username Identifies subject who requested the resource, can
	 * be either a unique identifier or the subject's distinguished name.
	 * @param resource Identifies resource requested.
	 * @param action action performed on the resource.
	 */
    public MgridPEP(String username, String resource, String action) {
    	// Each setter installs a fresh empty set before any early return, so a null argument
    	// leaves an empty set rather than null for RequestCtx.
    	setSubject(username);
    	setResource(resource);
    	setAction(action);
    }

    /**
     * A name containing "/" is treated as a DN, and its USERID=... component supplies userID; with
     * several such components the last one wins. For example "/O=Grid/USERID=abc/CN=X" gives
     * userID "abc" with userDN as the whole string. A name without "/" becomes userID and userDN
     * is "".
     */
    private void setSubject(String username) {
		subjectSet = new HashSet();
 	
		if (username == null) {return;}
		userID = null;
		String[] dn = username.split("/");
		if (dn.length > 1) {
	   		// This is a DN
	   		for (int i = 0; i < dn.length; i++) {
				if (dn[i].startsWith("USERID")) {
					// Only the text between the first and second "=" is kept.
					String [] tmp = dn[i].split("=");
		    		if (tmp.length > 1) {userID = tmp[1];}
		    	}
		  	}
  		    	userDN = username;
		} else {
		    // This is the userID
	    	userID = username; 
	    	// Empty rather than null because getDecision compares userDN with "" to choose the
	    	// name it logs.
	    	userDN = "";
		}
	
		URI subjectId = null;
		URI uniqName = null;
		try {
	    	subjectId = new URI(SUBJECT_ATTR_ID);
	    	uniqName = new URI(UNIQNAME_ATTR_ID);
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE, "setSubject URI error", e);
	    	return;
		}
		HashSet attributes = new HashSet();
		// The DN goes under the XACML subject-id and the bare ID under UniqName. UMGroupAttrFinder
		// reads the UniqName value to look up groups.
		attributes.add(new Attribute(subjectId, null, null, 
				new StringAttribute(userDN)));
		attributes.add(new Attribute(uniqName, null, null, 
				new StringAttribute(userID)));
		subjectSet.add(new Subject(attributes));
    }

    private void setResource (String resource) {
		resourceSet = new HashSet();
		if (resource == null) { return;}
		URI resourceId = null;
		try {
	    	resourceId = new URI("urn:oasis:names:tc:xacml:1.0:resource:resource-id");
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE, "setResource URI error", e);
	    	return;
		}	
		resourceSet.add(new Attribute(resourceId, null, null, 
			new StringAttribute(resource)));
    }

    private void setAction(String action) {
		actionSet = new HashSet();
		if (action == null) {return;}
		URI actionId = null;
		try {
	    	actionId = new URI("urn:oasis:names:tc:xacml:1.0:action:action-id");
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE, "setAction URI error", e);
	    	return;
		}	
		actionSet.add(new Attribute(actionId, null, null, 
			new StringAttribute(action)));
    }

    /**
     * Sends an authorization request to the XACML engine.
     */
    public void sendRequest () {
		if (mgridPDP == null) {
	    	logger.log(Level.SEVERE, "Error: PDP not instantiated!");
	    	return;
		}
		RequestCtx request = new RequestCtx(subjectSet,resourceSet,actionSet,new HashSet());

		// At FINE level the request is written to standard output, not through the logger.
		if (logger.isLoggable(Level.FINE)) {
	    	request.encode(System.out, new Indenter());
		}

		// On failure response keeps its previous value, which is null on a fresh instance, so
		// getDecision then returns false.
		try {
	    	response = mgridPDP.evaluate(request);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "unable to sendRequest", e);
	    	return;
		}
		if (logger.isLoggable(Level.INFO)) {
	    	response.encode(System.out, new Indenter());
		}
    }

	/** 
	 * Accesses the decision from the XACML engine.
     * @return True if at least one result is 'Permit' and none is 'Deny',
     * false otherwise or if no policies are applicable.
     */
    public boolean getDecision() {
		// Any Deny outweighs any Permit. NotApplicable and Indeterminate results count as neither.
		if (response == null) {return false;}
	
		boolean permitted = false;
		boolean denied = false;
		Iterator resultSet = response.getResults().iterator();
		while (resultSet.hasNext()) {
	    	Result result = (Result)resultSet.next();
	    	if(result.getDecision() == Result.DECISION_PERMIT) {
			permitted = true;
	    	} else if (result.getDecision() == Result.DECISION_DENY) {
		   		denied = true;
	    	}
		}
       	// userAuth gates getUserName and getGroupAccess. It is only set here, so both return null
       	// until getDecision has run.
       	if (permitted && !denied) {userAuth = true;}
       	String username;
       	if (userDN.equals("")) {
			username = userID; 
       	} else {
		   	username = userDN;
       	}
    	if (denied) {
			logger.warning("AuthDenied: " + username);
	    	return false;
       	} else if (permitted) {
			logger.info("AuthPermitted: " + username);
	    	return true;
       	} else {
			logger.warning("AuthDenied (no applicable policy): " + username);
	    	return false;
       	}
    }

    /**
     * Reads base, count and format from the guest-user obligation. Missing entries stay null or 0,
     * and unrecognised ids are logged and skipped. Values are cast according to their id.
     */
    private String getUserNameFromObligation(List pseudoUserData) {
		// Collect the guest user id parameters from the obligation attributes
		String userIdBase = null;
		String userIdFormat = null;
		long userIdCount = 0;
		Iterator attribSet = pseudoUserData.iterator();
		while (attribSet.hasNext()) {
			Attribute attrib = (Attribute)attribSet.next();
			AttributeValue value = attrib.getValue();
			if (attrib.getId().toString().equals(UID_BASE_ATTR_ID)) {
				userIdBase = ((StringAttribute)value).getValue();
			} else if (attrib.getId().toString().equals(UID_COUNT_ATTR_ID)) {
				userIdCount = ((IntegerAttribute)value).getValue();
			} else if (attrib.getId().toString().equals(UID_FORMAT_ATTR_ID)) {
				userIdFormat = ((StringAttribute)value).getValue();
			} else {
				logger.info("Unexpected LocalUserId attribute " + 
					value.getClass().getName());
			}
		}

		// The guest mapping is keyed by userDN, which is "" when the subject was given as a bare
		// ID.
		return(userMap.getGuestUserId(userDN, userIdBase, userIdCount, userIdFormat));
    }

    /**
     * Get username to use for this request.
     * @return username to use for this request, null if user was not permitted.
     */
    public String getUserName() {
		// Order of preference: the guest-user obligation, then the directory lookup by DN, then
		// the bare userID.
		if (userAuth != true) {return null;}
	
		List pseudoUserData = getObligation(UID_OBLIGATION_ID);
		if (pseudoUserData != null) {
	    	return getUserNameFromObligation(pseudoUserData);
		} else {
	    	String LDAPusername = null;
	    	if (mgridAttrFinder != null) {
				LDAPusername = mgridAttrFinder.getUserID(userDN);
	    	}
	    	if (LDAPusername != null) {
				return LDAPusername; 
	 	   	} else {
				return userID; 
	    	}
		}
    }	
	
	/**
	 * Returns the group IDs that the authorized subject has access to.
 	 * @return group IDs that the authorized subject has access to.
	 */
    public String[] getGroupAccess () {

		if (userAuth != true) {return null;}
	
		// Only String assignments become group names. Other types are logged and dropped, so the
		// array may be empty.
		List groupData = getObligation(GROUP_OBLIGATION_ID);
		if (groupData == null) {return new String[0];}
		LinkedList groupList = new LinkedList();
	
		Iterator attribSet = groupData.iterator();
		while (attribSet.hasNext()) {
	    	Attribute attrib = (Attribute)attribSet.next();
	    	AttributeValue value = attrib.getValue();
	    	if (value.getClass().equals(StringAttribute.class)) {
				groupList.add(((StringAttribute)value).getValue());
	    		} else {
				logger.info("Unexpected GroupAccess attribute " + 
		    		value.getClass().getName());
	    	}
		}
		return (String[])groupList.toArray(new String[0]);
    }

	/**
	 * Returns a list of obligations as a Map where the key is the Obligation 
	 * id and the value is a map with key equals attribute id and value is 
	 * string representation of attribute data.
	 */
    public HashMap getObligationList() {
		// Obligations from all results go into one map, so a later result with the same obligation
		// id replaces an earlier one. Within an obligation a repeated attribute id keeps its last
		// value. Non-string values are stored in their XACML encoding.
		if (response == null) {return new HashMap();}
	
		HashMap obligations = new HashMap();
		Iterator resultSet = response.getResults().iterator();
		while (resultSet.hasNext()) {
	    	Result result = (Result)resultSet.next();
	    	Iterator obSet = result.getObligations().iterator();
	    	while (obSet.hasNext()) {
				Obligation ob = (Obligation)obSet.next();
				HashMap attributes = new HashMap();
				Iterator attribSet = ob.getAssignments().iterator();
				while (attribSet.hasNext()) {
			    	Attribute attrib = (Attribute)attribSet.next();
			    	AttributeValue value = attrib.getValue();
			    	String valueString = null;
			    	if (value.getClass().equals(StringAttribute.class)) {
						valueString = ((StringAttribute)value).getValue();
			    	} else {
						valueString = value.encode();
			    	}
			    	attributes.put(attrib.getId().toString(), valueString);
				}
				obligations.put(ob.getId().toString(), attributes);
	    	}
		}
		return obligations;
    }

    /**
     * Returns the attribute data for a request obligation.
     * @param obligationId name of the request obligation.
     * @return obligation attributes as a List, each element in the List is a
     * Attrbute.
     */
    public List getObligation(String obligationId) {
		// Returns the assignments of the first matching obligation across all results. The two
		// known ids pass silently, and any other id is logged. Returns null when there is no
		// response or no match.
		if (response == null) {return null;}
	
		Iterator resultSet = response.getResults().iterator();
		while (resultSet.hasNext()) {
	    	Result result = (Result)resultSet.next();
	    	Iterator obSet = result.getObligations().iterator();
	    	while (obSet.hasNext()) {
				Obligation ob = (Obligation)obSet.next();
				if (ob.getId().toString().equals(obligationId)) {
			    	return ob.getAssignments();
				} else if (ob.getId().toString().equals(GROUP_OBLIGATION_ID) ||
			   	  	ob.getId().toString().equals(UID_OBLIGATION_ID)){
				} else {
		        	logger.warning("Unknown Obligation: "+ob.getId().toString());
				}
	    	}
		}
		return null;
   }

	/**
	 * Command-line test driver.
	 */
    public static void main(String[] args) throws Exception {
		// getDecision must run before getUserName, because it sets userAuth.
		if (args.length < 3) {
	    	System.err.println("Usage: user-dn resource action");
	    	System.exit(1);
		}
	
		MgridPEP pep = new MgridPEP(args[0], args[1], args[2]);
		pep.sendRequest();
	
		System.out.println("");
	
		if (pep.getDecision()) {
	    	System.out.println("Request Permitted :-)");
		} else {
	    	System.out.println("Request Denied :-(");
		}
		System.out.println("UserName: " + pep.getUserName());

		HashMap obMap = pep.getObligationList();
		Iterator obKeySet = obMap.keySet().iterator();
		while (obKeySet.hasNext()) {
	    	String obId = (String)obKeySet.next();
	    	System.out.println("ObligationId: " + obId);
		    HashMap attrMap = (HashMap)obMap.get(obId);
	    	Iterator attrKeySet = attrMap.keySet().iterator();
	    	while(attrKeySet.hasNext()) {
				String attrId = (String)attrKeySet.next();
				System.out.println("\t" + attrId + " = " + attrMap.get(attrId));
	    	}
		}
	
    }
}
