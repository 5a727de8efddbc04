/*
 * Version value made of major, minor and maintenance numbers, parsed from a dotted string or given
 * as ints. Equality and hashing use all three numbers. Ordering is numeric by major, then minor,
 * then maintenance, with a major of 0 counted as invalid.
 */
package com.splunk.df.search;

import java.io.Serializable;

public class SplunkReleaseVersion implements Serializable, Comparable<SplunkReleaseVersion> {
	private int major;
	private int minor;
	private int maint;
	
	/**
	 * The all-zero version; isValid reports false for it, and for any version whose major is 0.
	 */
	public static final SplunkReleaseVersion INVALID = new SplunkReleaseVersion(0,0,0);
	
	public static final SplunkReleaseVersion MADONNA = new SplunkReleaseVersion(4,0);
	public static final SplunkReleaseVersion PRINCE = new SplunkReleaseVersion(4,1);
	public static final SplunkReleaseVersion V4_1_1 = new SplunkReleaseVersion(4,1,1);
	public static final SplunkReleaseVersion HAMMER = new SplunkReleaseVersion(4,2);
	public static final SplunkReleaseVersion V4_2_3 = new SplunkReleaseVersion(4,2,3);
	public static final SplunkReleaseVersion BIEBER = new SplunkReleaseVersion(4,3);
	public static final SplunkReleaseVersion ACE = new SplunkReleaseVersion(5,0);
	public static final SplunkReleaseVersion BUBBLES = new SplunkReleaseVersion(6,0);
	public static final SplunkReleaseVersion CUPCAKE = new SplunkReleaseVersion(6,1);
	public static final SplunkReleaseVersion DASH = new SplunkReleaseVersion(6,2);
	public static final SplunkReleaseVersion EMBER = new SplunkReleaseVersion(6,3);
	public static final SplunkReleaseVersion FLUTTERSHY = new SplunkReleaseVersion(6,3,1511);
	public static final SplunkReleaseVersion GALAXY = new SplunkReleaseVersion(6,4);
	public static final SplunkReleaseVersion HONEYBUZZ = new SplunkReleaseVersion(6,4,1606);
	public static final SplunkReleaseVersion IVORY = new SplunkReleaseVersion(6,5);
	public static final SplunkReleaseVersion JACKHAMMER = new SplunkReleaseVersion(6,5,1612);
	public static final SplunkReleaseVersion KIMONO = new SplunkReleaseVersion(6,6);
	public static final SplunkReleaseVersion MINTY = new SplunkReleaseVersion(7,0);
	public static final SplunkReleaseVersion NIGHTLIGHT = new SplunkReleaseVersion(7,1);
	public static final SplunkReleaseVersion ORANGESWIRL = new SplunkReleaseVersion(7,2);
	public static final SplunkReleaseVersion PINKIEPIE = new SplunkReleaseVersion(7,3);
	
	/**
	 * Splits the trimmed string on dots and reads up to three numeric parts; for example "6.4"
	 * gives 6.4.0. A part after the third is ignored. A non-numeric part throws
	 * NumberFormatException, and a null or blank string throws a RuntimeException.
	 */
	public SplunkReleaseVersion(String versionStr) {
		if(versionStr == null || versionStr.trim().equals("")) {
			throw new RuntimeException("Invalid splunk version:" + versionStr);
		}
		
		// first split it into parts
		String [] parts = versionStr.trim().split("\\.");
		
		if(parts.length >= 1) {
			major = Integer.parseInt(parts[0]);
		}
		
		if(parts.length >= 2) {
			minor = Integer.parseInt(parts[1]);
		}
	
		if(parts.length >= 3) {
			maint = Integer.parseInt(parts[2]);
		}		
	}
	
	public SplunkReleaseVersion(int major, int minor, int maint) {
		this.major = major;
		this.minor = minor;
		this.maint = maint;
	}
	
	public SplunkReleaseVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
		this.maint = 0;
	}
	
	public boolean isValid(){
		//a major of 0 marks an invalid version
		return major !=0;
	}
	
	/**
	 * Combines all three numbers, matching equals, so equal versions hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + maint;
		result = prime * result + major;
		result = prime * result + minor;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SplunkReleaseVersion other = (SplunkReleaseVersion) obj;
		if (maint != other.maint)
			return false;
		if (major != other.major)
			return false;
		if (minor != other.minor)
			return false;
		return true;
	}

	

	/**
	 * When the majors differ, an invalid version sorts first: this invalid returns -1, other
	 * invalid returns 1, and otherwise the result is the difference of the majors. For example,
	 * 6.3.1511 against 6.4.0 returns 3 - 4 = -1. Equal majors fall through to the minor and then
	 * the maintenance difference.
	 */
	@Override
	public int compareTo(SplunkReleaseVersion other) {
		
		if(this.major != other.major){
			if(!this.isValid()) return -1;
			
			if(!other.isValid()) return 1;
				
			return this.major - other.major;
		}
		
		if(this.minor != other.minor){
			return this.minor - other.minor;			
		}
	
		return this.maint - other.maint;
	}
	
	
	
	@Override
	public String toString() {
		// For example, new SplunkReleaseVersion("7.1") prints as "[splunk version: 7.1.0]".
		return "[splunk version: " + this.major + "." + this.minor + "." + this.maint + "]";
	}
}
