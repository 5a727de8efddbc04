/*
 * Builds a JKS keystore and truststore from PEM files named by SSLConfig, and checks peer
 * certificates against configured name lists. generateDefaultCertificates decrypts the PKCS#8
 * private key, reads the server and CA certificates, and derives one password from a secret file.
 * It writes the key with its server-then-CA chain, then a truststore holding both certificates
 * plus any extra CA .pem files from the old-CA folder. The static block registers the BouncyCastle
 * provider, which readEncryptedKey selects by the name "BC". The remaining methods check
 * certificate dates in a store, test whether a store file holds a given certificate, and match a
 * certificate's CN or alternative names.
 */
package com.splunk.df.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class DFSSecurityUtils {


	/**
	 * Used only by isCertificateInKeyStore to report a failed store load.
	 */
	static final Logger logger = Logger.getLogger(DFSSecurityUtils.class);
	static {
		// Runs once on class load; the setProvider("BC") calls in readEncryptedKey fail with an
		// unknown-provider error unless this registration has happened.
		Security.addProvider ( new BouncyCastleProvider(  ) );
	}

	public static void generateDefaultCertificates() throws IOException, PKCSException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
		SSLConfig sslConfig = SSLConfig.getInstance();

		PrivateKey serverPrivateKey = readEncryptedKey(sslConfig.getPrivateKeyPassword(), sslConfig.getPrivateKeyFile());

		X509Certificate serverCertificate = readCertificate(sslConfig.getCertFile());

		X509Certificate caCertificate = readCertificate(sslConfig.getCaCertFile());

		KeyStore keyStore = KeyStore.getInstance("JKS");

		// One derived password protects the keystore, the truststore and the private key entry
		// alike.
		String password = generateKeyStorePasswd();
		char[] cPassword = password.toCharArray();

		// Loading from a null stream creates an empty store; a KeyStore must be loaded before any
		// entry can be set.
		keyStore.load(null, cPassword);

		// Chain order is leaf first, then its issuer, as setKeyEntry expects.
		X509Certificate[] certChain = new X509Certificate[2];
		certChain[0] = serverCertificate;
		certChain[1] = caCertificate;
		// set private key and certificate chain
		keyStore.setKeyEntry("server", serverPrivateKey, cPassword, certChain);
		// Storing to the keystore
		FileOutputStream fos = new FileOutputStream(DFSSecurityConstants.DEFAULT_KEYSTORE_PATH);
		// Writes to a fixed default path, replacing any earlier keystore there.
		keyStore.store(fos, cPassword);
		fos.close();

		KeyStore trustStore = KeyStore
				.getInstance("JKS");

		trustStore.load(null, cPassword);
		//Get common name for server certificate
		X500Name x500name = new JcaX509CertificateHolder(serverCertificate).getSubject();
		// The alias is the first CN value, so the subject must carry a CN for index 0 to exist.
		RDN cnRDN = x500name.getRDNs(BCStyle.CN)[0];
		String serverCN = IETFUtils.valueToString(cnRDN.getFirst().getValue());
		// Aliases are CN strings, so if the server and CA share a CN, the CA entry set below
		// replaces the server entry.
		trustStore.setCertificateEntry(serverCN, serverCertificate);

		x500name = new JcaX509CertificateHolder(caCertificate).getSubject();
		cnRDN = x500name.getRDNs(BCStyle.CN)[0];
		String caCN = IETFUtils.valueToString(cnRDN.getFirst().getValue());
		trustStore.setCertificateEntry(caCN, caCertificate);

		// Null means the folder is missing or holds no .pem files; extra CAs get aliases
		// AdditionalCA0, AdditionalCA1 and so on, in walk order.
		X509Certificate[] oldCACerts = readOldCACertificates();
		if (oldCACerts != null && oldCACerts.length > 0) {
			for (int i = 0; i < oldCACerts.length; i++) {
				trustStore.setCertificateEntry("AdditionalCA" + i, oldCACerts[i]);
			}
		}

		fos = new FileOutputStream(DFSSecurityConstants.DEFAULT_TRUSTSTORE_PATH);
		trustStore.store(fos, cPassword);
		fos.close();
	}

	/**
	 * Skips PEM objects until the first encrypted PKCS#8 key; if the file has none, readObj ends
	 * as null and the decrypt call below cannot proceed. A wrong password surfaces as
	 * PKCSException from decryptPrivateKeyInfo.
	 */
	public static PrivateKey readEncryptedKey(String password, String pemFilePath) throws IOException, PKCSException {

		File file = new File(pemFilePath);
		PEMParser parser = new PEMParser(new FileReader(file));

		Object readObj = parser.readObject();
		while (!(readObj instanceof PKCS8EncryptedPrivateKeyInfo) && readObj != null) {
			readObj = parser.readObject();
		}
		PKCS8EncryptedPrivateKeyInfo encPrivKeyInfo = (PKCS8EncryptedPrivateKeyInfo) readObj;
		InputDecryptorProvider pkcs8Prov = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider("BC").build(password.toCharArray());
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
		return converter.getPrivateKey(encPrivKeyInfo.decryptPrivateKeyInfo(pkcs8Prov));

	}

	public static X509Certificate[] readOldCACertificates() throws IOException, CertificateException {
		SSLConfig sslConfig = SSLConfig.getInstance();
		String path = sslConfig.getOldCaCertificateFolder();
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		// Files.walk is recursive, so .pem files in subfolders count too; the suffix test is
		// case-sensitive, so ".PEM" is ignored.
		Stream<Path> stream = Files.walk(Paths.get(path));
		String[] certPaths = stream.filter(entry -> Files.isRegularFile(entry))
				.filter(entry -> entry.getFileName().toString().endsWith(".pem"))
				.map(entry -> entry.toString()).toArray(String[]::new);

		if (certPaths == null || certPaths.length == 0) {
			return null;
		}

		X509Certificate[] caCerts = new X509Certificate[certPaths.length];
		for (int i = 0; i < caCerts.length; i++) {
			// Each file contributes only its first certificate, through readCertificate.
			caCerts[i] = readCertificate(certPaths[i]);
		}

		return caCerts;
	}

	/**
	 * Returns the first certificate in the file, skipping keys or other PEM objects before it;
	 * with none, the converter receives null.
	 */
	public static X509Certificate readCertificate(String pemFilePath) throws IOException, CertificateException {

		File file = new File(pemFilePath);
		PEMParser parser = new PEMParser(new FileReader(file));

		Object readObj = parser.readObject();
		while (!(readObj instanceof X509CertificateHolder) && readObj != null) {
			readObj = parser.readObject();
		}

		X509CertificateHolder certHolder = (X509CertificateHolder) readObj;
		return new JcaX509CertificateConverter().getCertificate(certHolder);

	}

	/**
	 * Joins the secret file's lines with no separators, keeps the first 32 bytes of that text and
	 * returns them Base64-encoded. For example, 32 bytes encode to a 44-character password ending
	 * in one '='. A secret shorter than 32 bytes makes the SecretKeySpec constructor throw.
	 */
	public static String generateKeyStorePasswd() throws IOException {
		FileReader fileReader = new FileReader(DFSSecurityConstants.SPLUNK_SECRET_PATH);
		BufferedReader bufferedReader = new BufferedReader(fileReader);

		String line = bufferedReader.readLine();
		StringBuilder sb = new StringBuilder();

		while (line != null) {
			sb.append(line);
			line = bufferedReader.readLine();
		}

		String secret = sb.toString();
		// getBytes uses the platform default charset, so the password depends on it whenever the
		// secret has non-ASCII characters.
		Key key = new SecretKeySpec(secret.getBytes(), 0, 32, "AES");
		byte[] encoded = key.getEncoded();
		return Base64.getEncoder().encodeToString(encoded);
	}

	/**
	 * With neither list configured, every certificate passes. With a CN list, a CN match passes,
	 * and otherwise an alternative-name match passes if that list is set. With only the
	 * alternative-name list, the certificate passes just when an alternative name matches.
	 * Example: CN list {a} and alt list {b}, with certificate CN x and SAN b, returns true through
	 * the second branch.
	 */
	public static boolean checkX509CommonAlternativeNames(X509Certificate certificate, SSLConfig sslConfig) throws CertificateEncodingException {
		if(sslConfig.getSearchPeerToDFWCommonNameList() != null) {
			if(commonNameCheck(certificate, sslConfig)) {
				return true;
			} else if(sslConfig.getSearchPeerToDFWAltNameList() != null && altNamesCheck(certificate, sslConfig)) {
				return true;
			} else {
				return false;
			}
		} else if(sslConfig.getSearchPeerToDFWAltNameList() != null && !altNamesCheck(certificate, sslConfig)) {
			return false;
		}
		return true;
	}

	private static boolean commonNameCheck(X509Certificate certificate , SSLConfig sslConfig) throws CertificateEncodingException {
		X509CertificateHolder x509CertificateHolder = new JcaX509CertificateHolder(certificate);
		X500Name subjectX500name = x509CertificateHolder.getSubject();
		// Compares the lowercased first CN, so configured names must already be lowercase to match;
		// a subject with no CN matches none.
		RDN[] cns = subjectX500name.getRDNs(BCStyle.CN);
		if (cns.length == 0) {
			return false;
		}
		RDN cn = cns[0];
		String subjectCommonName = IETFUtils.valueToString(cn.getFirst().getValue());
		for(String cNameToCheck: sslConfig.getSearchPeerToDFWCommonNameList()) {
			if(cNameToCheck.equals(subjectCommonName.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only dNSName entries (GeneralName tag 2) are compared, each lowercased, so the configured
	 * set must hold lowercase names to match. A certificate without the extension, or whose parsed
	 * value is not a sequence, fails.
	 */
	private static boolean altNamesCheck(X509Certificate certificate, SSLConfig sslConfig) throws CertificateEncodingException {

		//Convert certificate to X509CertificateHolder since the classes used in the function work on type X509CertificateHolder
		X509CertificateHolder x509CertificateHolder = new JcaX509CertificateHolder(certificate);

		//Alternative names from sslConfig, as a set for the comparisons in the for loop
		HashSet<String> altNamesSet = sslConfig.getSearchPeerToDFWAltNameList();

		//Extract subject alternative names extension from the X509Certificate holder
		Extension subjectAltNamesExtension = x509CertificateHolder.getExtension(Extension.subjectAlternativeName);
		if (subjectAltNamesExtension == null) {
			return false;
		}

		//This generic ASN.1 object represents the raw data of subject alternative names from the certificate. This
		//object can have different types which are determined at run time. At a high level, the encodable object can
		//either be wrapped as a collection or just be a singular object
		ASN1Encodable subjectAltNamesEncodable = subjectAltNamesExtension.getParsedValue();

		//Check if the object contains a collection of subject alternative names in which case retrieve all the alternative
		//names from the collection and match them against the configured names
		if (subjectAltNamesEncodable instanceof DLSequence) {
			DLSequence subjectAltNamesSequence = (DLSequence) subjectAltNamesEncodable;
			for (ASN1Encodable subjectAltNameEncodable : subjectAltNamesSequence) {
				if (subjectAltNameEncodable instanceof ASN1TaggedObject) {
					ASN1TaggedObject subjectAltNameDerTaggedObject = (ASN1TaggedObject) subjectAltNameEncodable;
					// Other name kinds, such as email, URI or IP entries, are skipped.
					if (subjectAltNameDerTaggedObject.getTagNo() != 2)
						continue;

					DERUTF8String subjectAltNameDerutf8String = DERUTF8String.getInstance(subjectAltNameDerTaggedObject, false);
					String subjectAltName = subjectAltNameDerutf8String.getString();
					if (altNamesSet.contains(subjectAltName.toLowerCase())) {
						return true;
					}
				}
			}
		}

		return false;
	}


	/**
	 * Checks the validity of all the certificates in the key store.
	 * @param keyStore
	 * @throws KeyStoreException
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public static void checkCertificateValidity(KeyStore keyStore) throws KeyStoreException, CertificateExpiredException, CertificateNotYetValidException {
		// Checks every certificate against the current time and throws on the first expired or
		// not-yet-valid one; for key entries, getCertificate returns the chain's first
		// certificate.
		Enumeration<String> enumeration = keyStore.aliases();
		while (enumeration.hasMoreElements()) {
			String alias = enumeration.nextElement();
			Certificate cert = keyStore.getCertificate(alias);
			if (cert != null && cert instanceof X509Certificate) {
				X509Certificate x509Cert = (X509Certificate) cert;
				x509Cert.checkValidity();
			}
		}
	}

	/**
	 * Loads a JKS file and reports whether any certificate in it equals the given one;
	 * X509Certificate equality compares the encoded bytes. The stream is closed in the finally
	 * block whether or not the load succeeds.
	 */
	public static boolean isCertificateInKeyStore(String storePath, String storePassword, X509Certificate certificate) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");

		InputStream inputStreamStore = new FileInputStream(storePath);
		try {
			keyStore.load(inputStreamStore, storePassword.toCharArray());
		} catch (Exception e) {
			logger.error("Keystore load failed.");
			// Logged and rethrown, so a wrong password or corrupt file reaches the caller.
			throw e;
		} finally {
			if (inputStreamStore != null) {
				inputStreamStore.close();
			}
		}

		Enumeration<String> enumeration = keyStore.aliases();
		while (enumeration.hasMoreElements()) {
			String alias = enumeration.nextElement();
			Certificate cert = keyStore.getCertificate(alias);
			if (cert != null && cert instanceof X509Certificate) {
				X509Certificate x509Cert = (X509Certificate) cert;
				if (x509Cert.equals(certificate)) {
					return true;
				}
			}
		}
		return false;
	}
}
