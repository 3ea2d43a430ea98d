package app.util;

import java.util.Random;

public class NetUtils {

	public static final String		ANY_ADDRESS	= "0.0.0.0";
	public static final int			MAX_PORT	= 65535;
	public static final int			MIN_PORT	= 1024;

	private static Random			random		= new Random();

	/**
	 * Returns whether the specified IP address is within the reserved private
	 * address space (10.x.x.x, 172.16.x.x - 172.31.x.x or 192.168.x.x).
	 */
	public static boolean isPrivateAddress(String raw) {
		// IPv6 addresses are not handled; this is plain string matching.
		if (raw.indexOf(":") > 0) {
			return false;
		}

		// Holds the first four dotted fields; anything after a fourth dot is ignored.
		int[] vals = new int[4];
		int i;
		int start = 0;
		int idx = raw.indexOf(".");

		// A string with no dot at all cannot be an IPv4 address.
		if (idx == -1) {
			return false;
		}

		for (i = 0; i < 4; i++) {
			String val = raw.substring(start, idx);
			if ((val == null) || (val.trim() == "")) {
				return false;
			}
			try {
				vals[i] = Integer.parseInt(val);
			} catch (Exception e) {
				return false;
			}

			// Moves past the dot just consumed so the next field starts after it.
			start = idx + 1;
			idx = raw.indexOf(".", start);

			if (idx == -1) {
				// The last dot is found when i is 2, so the fourth field runs to the end of the
				// string; running out of dots earlier means fewer than four fields.
				if (i >= 2) {
					idx = raw.length();
				} else {
					return false;
				}
			}
		}

		// Only the first two fields decide the result: 10/8, 172.16/12 and 192.168/16.
		if (vals[0] == 10) {
			return true;
		} else if ((vals[0] == 172) && (vals[1] >= 16) && (vals[1] <= 31)) {
			return true;
		} else if ((vals[0] == 192) && (vals[1] == 168)) {
			return true;
		}

		return false;
	}

	/**
	 * Generates a random port number from 1024 (inclusive) to 65535 (exclusive).
	 */
	public static int randomPort() {
		return randomInRange(MIN_PORT, MAX_PORT);
	}

	public static int randomInRange(int min, int max) {
		// Upper bound is exclusive and max must exceed min, or nextInt throws.
		return random.nextInt(max - min) + min;
	}

	/**
	 * If the flag is set, returns twice a random integer from min (inclusive)
	 * to min + (max - min) / 2 (exclusive); otherwise returns a random integer
	 * from min (inclusive) to max (exclusive).
	 */
	public static int randomEvenInRange(int min, int max, boolean random) {
		if (random) {
			// Example: min 1000, max 2000 draws from 1000 to 1499, then doubles to 2000 to 2998.
			// The result is always even, but it is not kept inside min to max.
			return randomInRange(min, min + (max - min) / 2) * 2;
		} else {
			return randomInRange(min, max);
		}
	}

	public static boolean containsColon(final String _address) {
		// A null address counts as having no colon.
		return _address != null && _address.indexOf((int) ':') != -1;
	}
}
