/*
 * Lists the names and limits used in DFS protocol messages. Each constant holds either a string or
 * an int, and the other slot is unused. toString returns the string or, for the int constant, the
 * number as text. getValue returns the int, which is -1 for every string constant.
 */
package com.splunk.df.search;

/**
 * Contains list of different protocol parameters for DFS protocol. These parameters shall be used when requests are sent from DFS Coordinator as well Search Head.
 */
public enum DFSProtocolConstants
{

    PROTO_DFS_ROOT("DFS_ROOT"), 
    PROTO_DFS_USER_ID("user"), 
    PROTO_DFS_AUTH_KEY("DFS_AUTH_KEY"), 
    PROTO_DFS_SEARCH_STR("dfsjob"), 
    PROTO_DFS_SRI("sri"), 
    PROTO_DFS_CONF_BLOB("DFS_CONF_BLOB"), 
    PROTO_DFS_ROLE_ID("role"), 
    PROTO_DFS_AUTH("auth"), 
    PROTO_DFS_SID("sid"), 
    PROTO_DFS_FAILED("ACK_FAIL"), 
    PROTO_DFS_ACK("ACK"), 
    PROTO_DFS_ARGS("DFS_ARGS"), 

    PROTO_DFS_NEWREQUEST("DFS_NEW_REQUEST"), 
    PROTO_DFS_SECURITY_BOOTSTRAP_REQ("DFS_SECURITY_BOOTSTRAP_REQ"), 
    PROTO_DFS_NEW_SEARCH_REQUEST("DFS_NEW_SRCH"), 
    PROTO_DFS_COORDINATOR_STATUS("DFS_COORDINATOR_STATUS"), 
    PROTO_DFS_SEARCH_UPDATE("DFS_SEARCH_UPDATE"), 
    PROTO_DFS_SEARCH_COORDINATOR_UPDATE("DFS_SEARCH_COORDINATOR_UPDATE"), 
    PROTO_DFS_MONITOR_REQ("DFS_MONITOR_REQUEST"), 
    PROTO_DFS_SHUTDOWN("DFS_SHUTDOWN"), 
    PROTO_DFS_REPORT_SYSTEM_STATUS("DFS_REPORT_SYSTEM_STATUS"), 
    PROTO_DFS_INVALID_REQUEST("DFS_INVALID_REQUEST"), 
    PROTO_DFS_DFC_UP("DFS_DFC_UP"), 
    /**
     * The only numeric constant: toString gives "99999", and getValue gives 99999.
     */
    PROTO_DFS_MAX_CONTROL_MESSAGE_SIZE(99999),
    PROTO_DFS_SH_SIG("SH_SIG"),
    PROTO_DFS_SPLUNK_SERVER_NAME("SplunkServerName"),
    PROTO_DFS_DFC_IP_ADDRESS("DfcIpAddress"),
    PROTO_DFS_RUN_SEARCH("RUN_SEARCH"),
    PROTO_DFS_CANCEL_SEARCH("DFS_CANCEL_SEARCH"),
    PROTO_DFS_FSH_INFO("FshInfo"),
    PROTO_DFS_KEEPALIVE("KeepAliveMaxTime"),
    PROTO_DFS_MAX_NUM_KEEPALIVE("MaxNumKeepAlive"),
    PROTO_DFS_SSL_CONFIG_REQ("DFS_SSL_CONFIG_REQ");

    private String protoConstantStr;
    private int protoConstantInt;

    private DFSProtocolConstants(String protoConstant) {
        protoConstantStr = protoConstant;
        // getValue returns this -1 for every string constant.
        protoConstantInt = -1; // Dont care value, which should not be used.
    }
    
    private DFSProtocolConstants(int protoContant) {
        protoConstantInt = protoContant;
        // A null string makes toString fall back to the number.
        protoConstantStr = null; // Dont care value, which should not be used.
    }
    
    @Override
    public String toString() {
        // Null marks the numeric constant, so its number is turned into text.
        return ((protoConstantStr == null)?String.valueOf(protoConstantInt):protoConstantStr);
    }
    
    public int getValue() {
        // Meaningful only for the numeric constant.
        return protoConstantInt;
    }

}
