package umich.mgrid.authorization;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserMap {

	private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());

	private Properties properties = new Properties();

	private static String PROPFILE = "/etc/mgrid.properties";
	private String HOME_DIR = "/home/";
	private String GLOBUS_MGRID_DIR = "/.globus/mgrid/";
	private String GLOBUS_MGRID_FILE = "/.mgrid";

	private Hashtable usageMap = new Hashtable();
	private Hashtable DNtoUserID = new Hashtable();
	private Hashtable UserIDtoDN = new Hashtable();

	/* 1 day in number of milliseconds */
	private static long MS_PER_DAY = 86400000;
	private int GRACE_PERIOD_DAYS = 1;
	private long GRACE_PERIOD_MS = GRACE_PERIOD_DAYS * MS_PER_DAY;

	private DecimalFormat decimalFormat = new DecimalFormat();
	private char[] alphaFormat = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
			'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
			'v', 'w', 'x', 'y', 'z' };

	public UserMap() {

		try {
			FileInputStream in = new FileInputStream(PROPFILE);
			properties.load(in);
			in.close();
		} catch (Exception e) {
			// If the properties file cannot be read, every setting keeps its default: a one-day
			// grace period and paths under /home/.
			return;
		}

		String grace = properties.getProperty("Auth.debug_grace_period");
		// The debug value is taken as plain milliseconds, while Auth.grace_period is in days and
		// wins only when no debug value is set.
		if (grace != null)
			GRACE_PERIOD_MS = Integer.valueOf(grace).intValue();
		else {
			/* If debug grace period set, ignore normal grace period */
			grace = properties.getProperty("Auth.grace_period", String
					.valueOf(GRACE_PERIOD_DAYS));
			GRACE_PERIOD_MS = Integer.valueOf(grace).intValue() * MS_PER_DAY;
		}

		HOME_DIR = properties.getProperty("Auth.home_dir", HOME_DIR);

		GLOBUS_MGRID_DIR = properties
				.getProperty("Auth.mgrid_dir", GLOBUS_MGRID_DIR);

		GLOBUS_MGRID_FILE = properties.getProperty("Auth.mgrid_file",
				GLOBUS_MGRID_FILE);

	}

	private void saveGuestUser(String userDn, String userId) {
		File authz_file = new File(HOME_DIR + userId + GLOBUS_MGRID_FILE);
		try {
			// This overwrites any previous owner's DN; a failed write is only logged, and the id
			// is still returned.
			PrintWriter wtr = new PrintWriter(new FileOutputStream(authz_file));
			wtr.println(userDn);
			wtr.close();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to write tagfile for " + userId, e);
		}
	}

	private boolean isGuestUserAvail(String userId) {
		File authz_file = new File(HOME_DIR + userId + GLOBUS_MGRID_FILE);

		// Only a missing tagfile counts as free.
		if (!authz_file.exists()) {
			return true;
		}

		// The tagfile's modification time serves as the last usage, and false is returned even if
		// reading the DN fails.
		Date lastUsage = new Date(authz_file.lastModified());
		usageMap.put(userId, lastUsage);

		String userDn = null;
		try {
			BufferedReader rdr = new BufferedReader(new FileReader(authz_file));
			userDn = rdr.readLine();
			rdr.close();

			if (userDn != null) {
				DNtoUserID.put(userDn, userId);
				UserIDtoDN.put(userId, userDn);
			} else {
				logger.severe("Invalid tagfile input: " + userId);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to read tagfile for " + userId, e);
		}

		return false;
	}

	public String formatGuestUserId(String userIdBase, String userIdFormat,
			long userIdNum) {
		StringBuffer userId = new StringBuffer(userIdBase);

		// With a zero format, DecimalFormat pads to its length: base "guest", format "000", num 7
		// gives "guest007".
		if (userIdFormat.matches("^0+$")) {
			try {
				decimalFormat.applyPattern(userIdFormat);
				userId.append(decimalFormat.format(userIdNum));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "guest userid format error"
						+ userIdFormat, e);
				return null;
			}
		} else {
			// Alpha ids start as all 'a', then num − 1 is written in base 26 from the right; base
			// "g", format "aa", num 28 gives n = 27 and "gbb".
			for (int i = 0; i < userIdFormat.length(); i++)
				userId.append("a");

			int pos = userId.length() - 1;
			int n = (int) userIdNum - 1;

			while (true) {
				if (n == 0)
					break;

				int digit = n % alphaFormat.length;
				userId.setCharAt(pos, alphaFormat[digit]);

				n = n / alphaFormat.length;
				pos--;

				/* Stop once all format positions have been used */
				if (pos < userIdBase.length()) {

					break;
				}
			}
		}

		return userId.toString();
	}

	public String getGuestUserId(String userDn, String userIdBase,
			long userIdCount, String userIdFormat) {

		// One timestamp is used for every expiry test and recorded as the new last usage.
		Date localtime = new Date();

		if (userIdBase == null || userIdBase.equals("")) {
			logger.severe("UserIdBase must be specified for guest user id");
			return null;
		}

		if (userIdFormat == null || userIdFormat.equals("")) {
			logger.severe("UserIdFormat must be specified for guest user id");
			return null;
		}

		if (userIdCount < 1) {
			logger.severe("UserIdCount must be specified for guest user id");
			return null;
		}

		if (!userIdFormat.matches("^0+$") && !userIdFormat.matches("^a+$")) {
			logger.severe("Invalid UserIdFormat (" + userIdFormat + ")");
			return null;
		}

		// This scan runs on each call until the first id has a tagfile and so an entry in
		// usageMap.
		String tempuserId = formatGuestUserId(userIdBase, userIdFormat, 1);

		/*
		 * Pick up current state from disk on first go.
		 * 
		 * isGuestUserAvail() fills the usageMap and DNtoUserID and
		 * UserIDtoDN hashtables from any existing tagfiles.
		 */

		if (usageMap.get(tempuserId) == null) {
			for (long i = 1; i <= userIdCount; i++) {
				tempuserId = formatGuestUserId(userIdBase, userIdFormat, i);

				if (tempuserId == null) {
					/* Failed to format userid, test no longer meaningful. */
					break;
				}

				/* O(N) algorithm because there's no proper index */
				isGuestUserAvail(tempuserId);
			}
		}

		String userId = null;
		Date lastUsage;

		/*
		 * First, lookup existing mapping. Short-circuit other tests.
		 */
		userId = (String) DNtoUserID.get(userDn);

		/* Next, see if there's one ready to use. */
		if (userId == null) {
			for (long i = 1; i <= userIdCount; i++) {
				userId = formatGuestUserId(userIdBase, userIdFormat, i);

				if (userId == null) {
					/* Failed to format userid, test no longer meaningful. */
					break;
				}

				lastUsage = (Date) usageMap.get(userId);
				// A null usage entry is checked again on disk, since a tagfile may have appeared
				// since the last scan.
				if (lastUsage == null && isGuestUserAvail(userId)) {
					/* Unknown so far and no tagfile on disk: free to use. */
					break;
				} else {
					userId = null;
				}
			}
		}

		/* Third, see if there's one eligible for recycling. */
		if (userId == null) {
			for (long i = 1; i <= userIdCount; i++) {
				userId = formatGuestUserId(userIdBase, userIdFormat, i);

				if (userId == null) {
					/* Failed to format userid, test no longer meaningful. */
					break;
				}

				// If the second loop ran to completion, every id it reached was given a usage
				// entry, so lastUsage is set here.
				lastUsage = (Date) usageMap.get(userId);

				/*
				 * If this local userid's lastUsage has expired (beyond the
				 * gracePeriod), we will report that userid for recycling IFF
				 * lastUsage is now older than current directory modification
				 * time.
				 */
				Date expire = new Date(lastUsage.getTime() + GRACE_PERIOD_MS);
				if (localtime.after(expire)) {
					File authz_dir = new File(HOME_DIR + userId
							+ GLOBUS_MGRID_DIR);
					// A missing directory gives null here and a lastModified of 0, so only the
					// tagfile time counts.
					File[] tagfiles = authz_dir.listFiles();
					if (tagfiles != null && tagfiles.length > 0) {
						/* Directory still holds tag files; skip this userid. */
						userId = null;
						continue;
					}
					// A directory modified more recently than the tagfile pushes the expiry later.
					Date dirLastUsage = new Date(authz_dir.lastModified());
					if (dirLastUsage.after(lastUsage)) {
						/* Updated lastUsage as appropriate */
						lastUsage = dirLastUsage;
					}

					/*
					 * In case it was reset, test again against the new time. If
					 * still expired, recycle it.
					 */
					expire = new Date(lastUsage.getTime() + GRACE_PERIOD_MS);
					/* Update the usageMap as well */
					usageMap.put(userId, lastUsage);
					if (localtime.after(expire)) {
						/* Okay to reuse. */
						String oldUserDn = (String) UserIDtoDN.get(userId);
						// The old DN is dropped so that it no longer resolves to a reused id.
						if (oldUserDn != null)
							DNtoUserID.remove(oldUserDn);
						break;
					} else {
						userId = null;
					}
				} else {
					userId = null;
				}
			}
		}

		/* Finally, return results of our searches. */
		if (userId != null) {
			/* Stash the new mapping in the hashtables for the next caller */
			DNtoUserID.put(userDn, userId);
			UserIDtoDN.put(userId, userDn);
			usageMap.put(userId, localtime);
			/* Write out a tag file indicating DN */
			saveGuestUser(userDn, userId);
			logger.info(userDn + ": mapped to guest local userid: " + userId);
		} else {
			logger.severe("Unable to map to temp local userid: " + userDn
					+ " (" + userIdBase + " guest users in use)");
		}

		return userId;
	}

}
