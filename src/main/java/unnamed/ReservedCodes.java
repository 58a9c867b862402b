/*
 * Holds two static Vectors of Integer key codes that the constructor fills. getInstance creates
 * one shared instance lazily, and isPrimary and isSecondary test membership by Integer equality.
 */
package unnamed;

import java.util.Vector;

// Shared holder of two sets of key codes, primary and secondary.
public final class ReservedCodes
{
	private static Vector primaryCodes;
	private static Vector secondaryCodes;
	private static ReservedCodes instance;

	/**
	 * The constructor is public, and each new instance reassigns the static Vectors, refilling
	 * them with the same codes.
	 */
	public ReservedCodes ()
	{
		primaryCodes = new Vector ();
		secondaryCodes = new Vector ();
		primaryCodes.addElement (new Integer (-7));
		primaryCodes.addElement (new Integer (-11));
		secondaryCodes.addElement (new Integer (-6));
		primaryCodes.addElement (new Integer (-22));
		secondaryCodes.addElement (new Integer (-21));
		primaryCodes.addElement (new Integer (-20));
	}

	public static ReservedCodes getInstance ()
	{
		if (instance == null)
		{
			instance = new ReservedCodes();
		}
		return instance;
	}

	public final boolean isPrimary (int n)
	{
		// isPrimary(-7) is true while isSecondary(-7) is false.
		return primaryCodes.contains (new Integer (n));
	}

	public final boolean isSecondary (int n)
	{
		return secondaryCodes.contains (new Integer (n));
	}
}
/* Local Variables:                     */
/* java-backup-style: gnu               */
/* End:                                 */
