// Stand-in for the syntax-tree library: asks the search head's search/ast REST endpoint for the tree of
// a query. Address from system properties splunkd.scheme/host/port (or env SPLUNKD_SCHEME/HOST/PORT),
// default http://127.0.0.1:8089.
package com.splunk.commons.ast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class JsonAstEndpoint {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** POSTs {"spl": query} and returns the answer, {"ast": root command} (see the module README). */
    public JSONObject getJsonAst(String query) {
        try {
            URL url = new URL(setting("scheme", "http") + "://" + setting("host", "127.0.0.1") + ":" + setting("port", "8089")
                    + "/services/search/ast");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (username != null) {
                String auth = username + ":" + (password == null ? "" : password);
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put("spl", query).toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            String body = read(status < 400 ? c.getInputStream() : c.getErrorStream());
            if (status >= 400) {
                throw new IllegalStateException("search/ast answered " + status + ": " + body);
            }
            return new JSONObject(body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String setting(String name, String def) {
        String v = System.getProperty("splunkd." + name, System.getenv("SPLUNKD_" + name.toUpperCase()));
        return v == null || v.isEmpty() ? def : v;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream i = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0;) {
                b.write(buf, 0, n);
            }
            return b.toString("UTF-8");
        }
    }
}
