package com.DalbeVel.KnightsOfClan.push;

/**
 * Constants shared by GCM registration and message handling.
 */
public class CommonUtilities {

	/**
	 * Google API project id registered to use GCM.
	 */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";
}
