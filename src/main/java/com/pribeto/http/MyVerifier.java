/*
 * Implements the four X509HostnameVerifier checks by passing each one unchanged to the verifier
 * given at construction, so every result and exception is the wrapped verifier's own.
 */
package com.pribeto.http;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * The https host name check of FeathrHttpRequest's client: it hands every check to the verifier it wraps.
 */
public class MyVerifier implements X509HostnameVerifier {
	/**
	 * Each verify call dereferences it, so it must be non-null.
	 */
	private final X509HostnameVerifier original;

	public MyVerifier(X509HostnameVerifier original) {
		this.original = original;
	}

	@Override
	public boolean verify(String host, SSLSession session) {
		// Returns the wrapped answer as a boolean; the other overloads report a failed check by
		// throwing instead.
		return original.verify(host, session);
	}

	@Override
	public void verify(String host, SSLSocket ssl) throws IOException {
		original.verify(host, ssl);
	}

	@Override
	public void verify(String host, X509Certificate cert) throws SSLException {
		original.verify(host, cert);
	}

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		original.verify(host, cns, subjectAlts);
	}
}
