package com.elnetec.apm.uem.mobile.android.comm;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the collector's certificate against the given key store (the system's when null), or
 * accepts any certificate when the app started the agent with useAnyCert.
 */
public class LocalX509TrustManager implements X509TrustManager {
	private final X509TrustManager standard;
	private final boolean allowAnyCert;

	public LocalX509TrustManager(KeyStore keyStore, boolean allowAnyCert) throws NoSuchAlgorithmException, KeyStoreException {
		this.allowAnyCert = allowAnyCert;
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		X509TrustManager found = null;
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				found = (X509TrustManager) tm;
				break;
			}
		}
		standard = found;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!allowAnyCert) {
			standard.checkClientTrusted(chain, authType);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!allowAnyCert) {
			standard.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standard.getAcceptedIssuers();
	}
}
