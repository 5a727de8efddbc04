/*
 * Holds the connection details, credentials and query text for one search endpoint, and is
 * serializable so it can be shipped with distributed work. It is built either from a JSON object
 * or from explicit values and only exposes getters; the provider name is a fixed constant.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.SplunkReleaseVersion;

import java.io.Serializable;

import org.json.JSONObject;

public class SplunkSearchEndpoint implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String provider = "splunk";
	private String host;
	private int port;
	private String user;
	private String password;
	private String splToExecute;
	private SplunkReleaseVersion version;
	
	/**
	 * The hostport value is split on a colon and the second token parsed as the port, so idx1:8089
	 * gives host idx1 and port 8089; a missing key or a value without a colon throws. The version
	 * stays null.
	 */
	public SplunkSearchEndpoint(JSONObject metaInfo) {
		String hostport = metaInfo.getString("hostport");
		String[] tokens = hostport.split(":");
		this.host = tokens[0];
		this.port = Integer.valueOf(tokens[1]);
		this.user = metaInfo.getString("username");
		this.password = metaInfo.getString("password");
		this.splToExecute = metaInfo.getString("spl");
		this.version = null;
	}
	
	/**
	 * Both the query text and the version are null with this constructor.
	 */
	public SplunkSearchEndpoint(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.splToExecute = null;
		this.version = null;
	}
	
	public SplunkSearchEndpoint(String host, int port, String user, String password, String spl, SplunkReleaseVersion version) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.splToExecute  = spl;
		this.version = version;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getProvider() {
		return SplunkSearchEndpoint.provider;
	}
	
	public String getSPL() {
		return splToExecute;
	}
	
	public SplunkReleaseVersion getVersion() {
		return version;
	}
	
	@Override
	public String toString() {
		return String.format("Splunk search endpoint: %s:%s@%s:%d -> \"%s\"", user, password, host, port, splToExecute);
	}
}
