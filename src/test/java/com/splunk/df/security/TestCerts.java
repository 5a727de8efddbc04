package com.splunk.df.security;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

/** Test helper: certificates, keys and the secret made at run time with openssl in a given folder. */
public class TestCerts {
  /**
   * 64 characters.
   */
  public static final String SECRET = "0123456789abcdef".repeat(4);

  /** Password of the default stores: Base64 of the secret's first 32 bytes. */
  public static char[] storePassword() {
    // The 32 ASCII characters give 32 bytes, which Base64-encode to 44 characters ending in one
    // '='.
    return Base64.getEncoder().encodeToString(SECRET.substring(0, 32).getBytes()).toCharArray();
  }

  public static void openssl(Path dir, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of("openssl"));
    cmd.addAll(Arrays.asList(args));
    // Runs in dir, so the relative file names in the arguments are read and written there. stderr
    // is merged so its text ends up in the exception.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    // Output is read to the end before waitFor, so a full pipe cannot stall openssl.
    if (p.waitFor() != 0) {
      throw new IllegalStateException(cmd + ": " + out);
    }
  }

  /** Self-signed name.pem (key name.key) with the given subject and, unless null, subjectAltName. */
  public static Path selfSigned(Path dir, String name, String subj, String san) throws Exception {
    // -nodes leaves name.key unencrypted.
    List<String> a = new ArrayList<>(List.of("req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
        "-nodes", "-keyout", name + ".key", "-out", name + ".pem", "-subj", subj, "-days", "1"));
    // With a null san, no subjectAltName extension is added.
    if (san != null) {
      a.addAll(List.of("-addext", "subjectAltName=" + san));
    }
    openssl(dir, a.toArray(new String[0]));
    return dir.resolve(name + ".pem");
  }

  /**
   * CA /CN=Test-CA (ca.pem), server certificate /CN=dfs-server it signs (srv.pem), the server key as encrypted
   * PKCS#8 (srv.enc.pem, password kpw) and splunk.secret; returns the dfs_security settings naming them.
   */
  public static JSONObject defaultCertificates(Path d) throws Exception {
    selfSigned(d, "ca", "/CN=Test-CA", null);
    openssl(d, "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "srv.key", "-out", "srv.csr", "-subj", "/CN=dfs-server");
    // Needs ca.pem and ca.key from the step above. -CAcreateserial also writes a serial file into
    // d.
    openssl(d, "x509", "-req", "-in", "srv.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial", "-out", "srv.pem", "-days", "1");
    // The plain srv.key is re-encrypted here with the password kpw that the returned settings
    // name.
    openssl(d, "pkcs8", "-topk8", "-in", "srv.key", "-out", "srv.enc.pem", "-passout", "pass:kpw");
    Files.write(d.resolve("splunk.secret"), SECRET.getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("tls_enabled", true).put("private_key_file", d.resolve("srv.enc.pem").toString())
        .put("private_key_password", "kpw").put("cert_file", d.resolve("srv.pem").toString()).put("ca_cert_file", d.resolve("ca.pem").toString());
  }
}
