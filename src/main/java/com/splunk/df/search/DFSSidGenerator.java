/*
 * Generates numbered sub-search ids from a base sid and a search-head signature, and tracks them
 * until each comes back in an extended form. Each getNextSid call records a remote id and a
 * shorter to-send id and advances a counter that starts at 1. AddUpdateFSHSid later matches an
 * incoming id against both records, moves it into a third set, and throws if either record is
 * missing. reset clears all three collections and restarts numbering at 1.
 */
package com.splunk.df.search;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class DFSSidGenerator {

    static final Logger logger = Logger.getLogger(DFSPhaseFacilitator.class);

    private ArrayList<String> toSendSidList;
    private HashSet<String> remoteSidList;
    private HashSet<String> fshSidList;
    private int index;
    private String sid;
    private String shSignature;

    public DFSSidGenerator(String shSig, String sid) {
        shSignature = shSig;
        this.sid = sid;
        toSendSidList = new ArrayList<String>();
        remoteSidList = new HashSet<String>();
        fshSidList = new HashSet<String>();
      
        index = 1;
    }

    public String getBaseSid() {
        return sid;
    }

    public String getNextSid() {
        // With signature "sh1", sid "42" and index 1 this gives "remote_sh1_prd.ph1_42", and the
        // to-send id built next is "prd.ph1_42".
        String remoteSid = String.format("remote_%s_prd.ph%d_%s", shSignature, index, sid);
        remoteSidList.add(remoteSid);
        String toSendSid = String.format("prd.ph%d_%s", index, sid);
        index++;
        toSendSidList.add(toSendSid);
        return remoteSid;
    }

    public boolean AddUpdateFSHSid(String fshSid) {
        // strip the 4-character prefix to get the remote sid
        String actualSid  = fshSid.substring(4);
        // the to-send sid starts at "prd"
        int prdStart = actualSid.indexOf("prd");
        // indexOf finds the first "prd"; if none is present it returns -1 and substring throws
        // StringIndexOutOfBoundsException, as the earlier substring does for input shorter than
        // four characters.
        String toSend = actualSid.substring(prdStart);
        if (toSendSidList.contains(toSend)) {
            // The to-send entry is removed before the remote check, so a failure below leaves this
            // removal in place.
            toSendSidList.remove(toSend);
        } else {
            throw new IllegalStateException(String.format("sid=%s should have been present but is missing, inconsistent state", actualSid));
        }
        if (remoteSidList.contains(actualSid)) {
            remoteSidList.remove(actualSid);
            fshSidList.add(fshSid);
            return true;
        } else {
            throw new IllegalStateException(String.format("sid=%s should have been present but is missing, inconsistent state", actualSid));
        }
    }

    public ArrayList<String> getRemoteSidList() {
        return new ArrayList<String>(remoteSidList);
    }
    public ArrayList<String> getToSendSidList() {

        // Returns the internal list itself, so caller changes affect the generator; the other
        // getters return copies.
        return toSendSidList;
    }

     public ArrayList<String> getFSHRemoteSidList() {
        return new ArrayList<>(fshSidList);
    }

    public void reset() {
        index = 1;
        toSendSidList.clear();
        fshSidList.clear();
        remoteSidList.clear();
    }

}
