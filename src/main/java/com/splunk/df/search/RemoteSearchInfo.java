/*
 * Serializable holder for a search id, a second id and a peer count; fshSid starts as null and
 * stays null until setFshSid is called.
 */
package com.splunk.df.search;

import java.io.Serializable;

public class RemoteSearchInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private String sid;
	private String fshSid;
	private int numPeers;
	
	public RemoteSearchInfo(String sid, int numPeers) {
		this.sid = sid;
		this.numPeers = numPeers;
		fshSid = null;
	}
	
	public void setSid(String sid) {
		this.sid = sid;
	}
	
	public void setFshSid(String fshSid) {
		this.fshSid = fshSid;
	}
	
	public String sid() {
		return sid;
	}
	
	public String fshSid() {
		return fshSid;
	}
	
	public int numPeers() {
		return numPeers;
	}
	
	public void setNumPeers(int numPeers) {
		this.numPeers = numPeers;
	}
}
