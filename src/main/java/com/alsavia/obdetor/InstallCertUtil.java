package com.alsavia.obdetor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the HTTPS connections of this JVM trust the obdetor server. The trust store is the file
 * named by javax.net.ssl.trustStore, else "jssecacerts" in the working directory; while it does
 * not exist, the JDK's cacerts is its starting content.
 */
public class InstallCertUtil {

	/**
	 * Reads the certificate chain that host:port presents. When the trust store does not accept
	 * it yet, the server certificate is added and the store saved. Either way the store becomes
	 * the trust of the HTTPS connections that follow.
	 */
	public static void installCertificateIfNotExists(String host, Integer port, String storePassword) throws AlsaViaCertificateException {
		try {
			char[] password = storePassword.toCharArray();
			File storeFile = new File(System.getProperty("javax.net.ssl.trustStore", "jssecacerts"));
			File source = storeFile.isFile() ? storeFile
					: new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(source)) {
				store.load(in, password);
			}

			X509Certificate[] chain = fetchChain(host, port);
			X509TrustManager trust = trustManager(store);
			try {
				trust.checkServerTrusted(chain, "UNKNOWN");
			} catch (CertificateException notTrusted) {
				store.setCertificateEntry(host + "-" + port, chain[0]);
				try (OutputStream out = new FileOutputStream(storeFile)) {
					store.store(out, password);
				}
				trust = trustManager(store);
			}

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trust }, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			throw new AlsaViaCertificateException("Can not install the certificate of " + host + ":" + port, e);
		}
	}

	private static X509TrustManager trustManager(KeyStore store) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new GeneralSecurityException("No X509TrustManager available.");
	}

	/**
	 * Completes a handshake that accepts any chain, only to read the one the server presents.
	 */
	private static X509Certificate[] fetchChain(String host, int port) throws GeneralSecurityException, IOException {
		final X509Certificate[][] presented = new X509Certificate[1][];
		X509TrustManager recorder = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				presented[0] = chain;
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { recorder }, null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
			socket.setSoTimeout(10000);
			socket.startHandshake();
		}
		if (presented[0] == null || presented[0].length == 0) {
			throw new CertificateException("The server presented no certificate.");
		}
		return presented[0];
	}
}
