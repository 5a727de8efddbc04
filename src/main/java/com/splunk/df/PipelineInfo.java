/*
 * Prints trace lines for rows to standard output at three stages: generated, received and
 * delivered. A stage prints only when the master INFO_ENABLED flag and that stage's own flag are
 * both true.
 */
package com.splunk.df;

import com.splunk.commons.Row;
import com.splunk.commons.util.StringUtils;

@Deprecated
public class PipelineInfo {
	public static boolean INFO_ENABLED = true;

	public static boolean OUTPUT_GENERATED_INFO = true;
	public static boolean OUTPUT_RECEIVED_INFO = true;
	public static boolean OUTPUT_DELIVERED_INFO = true;

	public static void generated(String processor, Row r) {
		if (INFO_ENABLED && OUTPUT_GENERATED_INFO) {
			// The processor name is passed through fixedLengthString at width 25 so the stage
			// labels line up.
			System.out.println("[INFO " + StringUtils.fixedLengthString(processor, 25)
					+ "GENERATED( " + r.toString() + " )]");
		}
	}

	public static void received(String processor, Row r) {
		if (INFO_ENABLED && OUTPUT_RECEIVED_INFO) {
			System.out.println("[INFO " + StringUtils.fixedLengthString(processor, 25)
					+ "RECEIVED ( " + r.toString() + " )]");
		}
	}

	public static void delivered(String processor, Row r) {
		if (INFO_ENABLED && OUTPUT_DELIVERED_INFO) {
			System.out.println("[INFO " + StringUtils.fixedLengthString(processor, 25)
					+ "DELIVERED( " + r.toString() + " )]");
		}
	}
}
