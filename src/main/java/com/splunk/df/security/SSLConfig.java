package com.splunk.df.security;

import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * TLS settings of DFS, built from the one-line JSON {"server":{"dfs_security":{...}}} that the
 * search head sends at bootstrap. Keys are the getter names in lower snake case (tls_enabled,
 * cert_file, dfw_keystore_path, ...). A store setting of DFW or DFC falls back to the dfs_ one,
 * then to the default stores; on a DFW ("to_dfw":"true") those are the shipped files in its
 * working directory, opened with default_dfw_keystore_password.
 */
public class SSLConfig {
	/**
	 * Replaced by each getInstance(String); callers that kept the old object go on reading the old
	 * settings.
	 */
	private static SSLConfig instance;
	private final JSONObject conf;
	private final JSONObject sec;

	/**
	 * Throws JSONException when the text is not JSON or server.dfs_security is missing.
	 */
	private SSLConfig(String text) {
		conf = new JSONObject(text);
		sec = conf.getJSONObject("server").getJSONObject("dfs_security");
		try {
			if (isTlsEnabled()) {
				// Only a probe, so an unknown protocol fails now instead of at first connection;
				// the context is not kept.
				SSLContext.getInstance(getTlsProtocol());
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Unsupported TLS protocol: " + getTlsProtocol(), e);
		}
	}

	/** Replaces the configuration; text that can't be used throws and keeps the old one. */
	public static synchronized SSLConfig getInstance(String text) {
		// Assigned only after construction succeeded, so a throwing constructor leaves the
		// previous instance in place.
		instance = new SSLConfig(text);
		return instance;
	}

	public static synchronized SSLConfig getInstance() {
		// a process that was handed no config (an executor with TLS off) runs with the defaults: TLS off
		if (instance == null) instance = new SSLConfig("{\"server\":{\"dfs_security\":{}}}");
		return instance;
	}

	/**
	 * An absent or blank setting reads as null; a non-blank value is returned untrimmed.
	 */
	private String str(String key) {
		String v = sec.optString(key, null);
		return v == null || v.trim().isEmpty() ? null : v;
	}

	private boolean toDFW() {
		return conf.optBoolean("to_dfw", false);
	}

	/**
	 * Lookup order: <who>_<item>, then dfs_<item>, then a default. An explicit <who>_ setting is
	 * returned as is, even on a DFW.
	 */
	private String store(String who, String item) {
		String v = str(who + "_" + item);
		if (v != null) {
			return v;
		}
		v = str("dfs_" + item);
		// Item names ending in "path" are store locations; the others are passwords.
		if (item.endsWith("path")) {
			if (v == null) {
				// "keystore_path" picks the default keystore; "truststore_path" picks the default
				// truststore.
				v = item.startsWith("key") ? DFSSecurityConstants.DEFAULT_KEYSTORE_PATH : DFSSecurityConstants.DEFAULT_TRUSTSTORE_PATH;
			}
			// On a DFW only the file name is kept, e.g. "/opt/splunk/etc/auth/dfs_keystore.jks"
			// becomes "dfs_keystore.jks".
			return toDFW() ? Paths.get(v).getFileName().toString() : v;
		}
		if (v == null) {
			// Keystore, key and truststore passwords all fall back to the same
			// default_dfw_keystore_password.
			v = str("default_dfw_keystore_password");
		}
		try {
			// If no password is configured, a fresh one is generated on each call; a failure to
			// generate gives null.
			return v != null ? v : DFSSecurityUtils.generateKeyStorePasswd();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null when the setting is unset, not an empty set.
	 */
	private HashSet<String> names(String key) {
		String v = str(key);
		if (v == null) {
			return null;
		}
		HashSet<String> set = new HashSet<>();
		for (String name : v.split(",")) {
			if (!name.trim().isEmpty()) {
				// Names are trimmed and lower-cased and blanks are skipped, so " A.com, ,b " gives
				// {"a.com", "b"}.
				set.add(name.trim().toLowerCase());
			}
		}
		return set;
	}

	public boolean isTlsEnabled() { return sec.optBoolean("tls_enabled", false); }
	public boolean isOverrideDefaultCertificate() { return sec.optBoolean("override_default_certificate", false); }
	public boolean isUseSparkSecurityConfigs() { return sec.optBoolean("use_spark_security_configs", false); }
	public boolean isUseNodeSpecificCertificates() { return sec.optBoolean("use_node_specific_certificates", false); }
	public boolean isVerifySearchPeerToDFWClientCertificate() { return sec.optBoolean("verify_search_peer_to_dfw_client_certificate", false); }
	/**
	 * Falls back to TLSv1.2 when unset or blank.
	 */
	public String getTlsProtocol() { return str("tls_protocol") == null ? "TLSv1.2" : str("tls_protocol"); }

	/** The whole configuration as one line, as getInstance(String) takes it. */
	public String getServerConf() { return conf.toString(); }

	/** The configuration for a DFW, one line, without the PEM private key settings. */
	public String getToDFW() {
		// The copy goes through text, so removing keys from it leaves conf untouched.
		JSONObject copy = new JSONObject(conf.toString());
		JSONObject s = copy.getJSONObject("server").getJSONObject("dfs_security");
		s.remove("private_key_file");
		s.remove("private_key_password");
		return copy.toString();
	}

	public String getPrivateKeyFile() { return str("private_key_file"); }
	public String getPrivateKeyPassword() { return str("private_key_password"); }
	public String getCertFile() { return str("cert_file"); }
	public String getCaCertFile() { return str("ca_cert_file"); }
	/** Empty when unset: no old CA certificates. */
	public String getOldCaCertificateFolder() { return str("old_ca_certificate_folder") == null ? "" : str("old_ca_certificate_folder"); }

	/**
	 * Unlike the DFW and DFC getters, these have no fallback and return null when unset.
	 */
	public String getDFSKeystorePath() { return str("dfs_keystore_path"); }
	public String getDFSTruststorePath() { return str("dfs_truststore_path"); }

	public String getDFWKeystorePath() { return store("dfw", "keystore_path"); }
	public String getDFWKeystorePassword() { return store("dfw", "keystore_password"); }
	public String getDFWKeyPassword() { return store("dfw", "key_password"); }
	public String getDFWTruststorePath() { return store("dfw", "truststore_path"); }
	public String getDFWTruststorePassword() { return store("dfw", "truststore_password"); }

	public String getDFCKeystorePath() { return store("dfc", "keystore_path"); }
	public String getDFCKeystorePassword() { return store("dfc", "keystore_password"); }
	public String getDFCKeyPassword() { return store("dfc", "key_password"); }
	public String getDFCTruststorePath() { return store("dfc", "truststore_path"); }
	public String getDFCTruststorePassword() { return store("dfc", "truststore_password"); }

	public HashSet<String> getSearchPeerToDFWCommonNameList() { return names("search_peer_to_dfw_common_name_list"); }
	public HashSet<String> getSearchPeerToDFWAltNameList() { return names("search_peer_to_dfw_alt_name_list"); }
}
