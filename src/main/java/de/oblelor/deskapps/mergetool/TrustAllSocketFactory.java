/*
 * Replaces the socket factory that Axis's JSSESocketFactory would build with one taken from a TLS
 * context. That context's only trust manager accepts every chain it is given. HTTPS connections
 * made through this factory therefore complete against servers whose certificates would not
 * otherwise verify, such as self-signed ones. The attributes are passed to the superclass
 * unchanged.
 */
package de.oblelor.deskapps.mergetool;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.axis.components.net.JSSESocketFactory;

/**
 * Axis HTTPS socket factory that accepts every server certificate, used for the
 * "accept all SSL certificates" option.
 */
public class TrustAllSocketFactory extends JSSESocketFactory {

    public TrustAllSocketFactory(Hashtable attributes) {
        super(attributes);
    }

    @Override
    protected void initFactory() throws IOException {
        // An X509TrustManager accepts a chain by returning without throwing, and both check
        // methods here do exactly that.
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                // Returns an empty array, so the manager names no issuers.
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Passing null key managers and a null SecureRandom leaves those choices to the
            // installed providers' defaults.
            context.init(null, new TrustManager[] { trustAll }, null);
            sslFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // initFactory may only throw IOException, so a setup failure is wrapped in one.
            throw new IOException(e);
        }
    }
}
