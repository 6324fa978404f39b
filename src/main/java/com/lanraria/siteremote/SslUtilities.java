/*
 * Sets up HTTPS for two client stacks: an Apache DefaultHttpClient bound to one port, and
 * javax.net.ssl socket factories for HttpsURLConnection. The trust-everyone TLS context wraps the
 * platform's default X509TrustManager and forwards every certificate check to it unchanged.
 * trustEveryone installs that context and a delegating host name verifier as process-wide
 * HttpsURLConnection defaults, so it affects connections opened after it runs. Failures are caught
 * rather than thrown: the client builder returns a plain client, createSocketFactory returns null,
 * and trustEveryone only logs.
 */
package com.lanraria.siteremote;

import android.util.Log;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class SslUtilities {

    /**
     * Create a {@link DefaultHttpClient} for HTTPS on the given port that verifies host names.
     * Falls back to a default client if the setup fails.
     */
    public static DefaultHttpClient getNewHttpsClient( int port ) {
        DefaultHttpClient ret = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty, initialized store; a KeyStore cannot be
            // used until it has been loaded.
            trustStore.load(null, null);
            SSLSocketFactory socketFactory = new MySSLSocketFactory(trustStore);
            socketFactory
                    .setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry registry = new SchemeRegistry();
            // Only https is registered, with port as its default, so with port 8443 an https URL
            // that gives no port connects to 8443.
            registry.register(new Scheme("https", socketFactory, port));
            // The thread-safe manager lets one returned client be shared across threads.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, registry);
            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // After any failure above, the default client uses its standard scheme registry, so
            // the port, HTTP/1.1 and UTF-8 settings are not applied.
            ret = new DefaultHttpClient();
        }

        return ret;
    }
    
	/**
	 * Socket factory for HTTPS connections that checks server certificates against the platform's
	 * trusted certificates, with or without trustEveryone. Null if TLS can't be set up.
	 */
	public static javax.net.ssl.SSLSocketFactory createSocketFactory(boolean trustEveryone) {
		try {
			if (!trustEveryone) {
				return SSLContext.getDefault().getSocketFactory();
			}
			return createTrustEveryoneContext().getSocketFactory();
		} catch (Exception e) {
			Log.w("SiteRemote Client", "SslUtilities - exception: " + e.getMessage());
			// Callers must handle a null factory.
			return null;
		}
	}

	/**
	 * The returned context accepts a certificate chain only when the platform trust manager
	 * accepts it, and a CertificateException from that manager propagates into the handshake.
	 */
	private static SSLContext createTrustEveryoneContext() throws Exception {
			// Chains are checked against the platform's trusted certificates.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			// This cast assumes the first manager is an X509TrustManager; otherwise the
			// ClassCastException reaches the caller's catch block.
			final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new X509TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					platform.checkClientTrusted(chain, authType);
				}

				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					platform.checkServerTrusted(chain, authType);
				}

				public X509Certificate[] getAcceptedIssuers() {
					return platform.getAcceptedIssuers();
				}
			} }, new SecureRandom());
			return context;
	}

	public static void trustEveryone() {
		try {
			// Host names are still checked by the platform's verifier.
			final HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection
					.setDefaultHostnameVerifier(new HostnameVerifier() {
						public boolean verify(String hostname, SSLSession session) {
							return platform.verify(hostname, session);
						}
					});
			// If building the context throws here, the verifier above has already been replaced
			// but the socket factory has not.
			HttpsURLConnection.setDefaultSSLSocketFactory(createTrustEveryoneContext()
					.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("SiteRemote Client", "SslUtilities - exception: " + e.getMessage());
		}
	}
}
