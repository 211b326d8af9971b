/*
 * Fixed integer status codes for job ends, cancels, info and counted user acknowledgements.
 */
package de.ixmeTor.ACCApp.helper;

public class ACCErrorCodes {
	public final static int JOB_S_FINISHEDOK = 327429;
	public final static int CONF_S_INFO = 327427;
	public final static int JOB_S_CANCEL = 327664;
	public final static int JOB_S_USERCANCEL = 327665;
	public final static int ESCRT_S_USER_ACK_COUNTED = 279053;
}
