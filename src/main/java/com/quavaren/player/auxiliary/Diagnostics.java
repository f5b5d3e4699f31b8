package com.quavaren.player.auxiliary;

/**
 * Diagnostics class for holding information about latest authentication request.
 *
 */
public class Diagnostics {
	
	/** User name. **/
	public String username;
	
	/** New password. **/
	public String pass;
	
	/** Last password. **/
	public String lastPass;
	
	/** Authorization response. **/
	public String authResponse;	
	
}
