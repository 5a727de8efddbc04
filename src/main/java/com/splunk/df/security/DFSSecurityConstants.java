package com.splunk.df.security;

import java.nio.file.Paths;

/**
 * Default certificate stores built by DFSSecurityUtils.generateDefaultCertificates, and the secret
 * their password comes from; all under $SPLUNK_HOME/etc/auth.
 */
public class DFSSecurityConstants {
	/**
	 * Fixed when the class loads; without SPLUNK_HOME the paths are relative, etc/auth under the
	 * working directory.
	 */
	private static final String AUTH_DIR = Paths.get(System.getenv().getOrDefault("SPLUNK_HOME", ""), "etc", "auth").toString();
	public static final String DEFAULT_KEYSTORE_PATH = Paths.get(AUTH_DIR, "dfs_keystore.jks").toString();
	public static final String DEFAULT_TRUSTSTORE_PATH = Paths.get(AUTH_DIR, "dfs_truststore.jks").toString();
	public static final String SPLUNK_SECRET_PATH = Paths.get(AUTH_DIR, "splunk.secret").toString();
}
