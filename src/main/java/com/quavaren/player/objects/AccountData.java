/*
 * Plain holder of two public string fields, with no behaviour.
 */
package com.quavaren.player.objects;

public class AccountData
{
	public String p;
	public String u;
}
