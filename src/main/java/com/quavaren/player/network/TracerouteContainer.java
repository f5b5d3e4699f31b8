package com.quavaren.player.network;

/**
 * One hop of a traceroute: its host name, IP address, time in ms and whether it answered.
 */
public class TracerouteContainer {
	private String hostname;
	private final String ip;
	private final float ms;
	private final boolean isSuccessful;

	public TracerouteContainer(String hostname, String ip, float ms, boolean isSuccessful) {
		this.hostname = hostname;
		this.ip = ip;
		this.ms = ms;
		this.isSuccessful = isSuccessful;
	}

	public String getIp() {
		return ip;
	}

	public float getMs() {
		return ms;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String toOneLiner() {
		return hostname + " " + ip + " " + ms + "ms " + (isSuccessful ? "ok" : "timeout");
	}
}
