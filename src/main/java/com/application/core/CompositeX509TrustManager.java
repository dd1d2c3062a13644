/*
 * Combines several X509 trust managers so that a certificate chain passes when any one of them
 * accepts it. getTrustManagers builds it from a caller's key store plus the platform's default
 * trust store. Checks try the managers in list order and stop at the first that accepts; when all
 * refuse, the last refusal is rethrown. A refused server chain's leaf certificate is kept in the
 * static refused field, where other code can read it to ask the user about it.
 */
package com.application.core;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain when any of its trust managers does: those of a given key store and the system's.
 */
public class CompositeX509TrustManager implements X509TrustManager {
    /**
     * The server certificate that a check refused last, the one that the user is asked to accept;
     * RestClient's host name check sets it too.
     */
    static X509Certificate refused;

    /**
     * Order matters: getTrustManagers puts the key store's manager first and the system's second,
     * so when both refuse, the system's exception is the one reported.
     */
    private final List<X509TrustManager> trustManagers;

    public CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
        this.trustManagers = trustManagers;
    }

    /**
     * Returns one trust manager for the key store's certificates and the system's trusted ones.
     */
    public static TrustManager[] getTrustManagers(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        List<X509TrustManager> trustManagers = new ArrayList<>();
        trustManagers.add(getTrustManager(keyStore));
        // A null key store makes TrustManagerFactory.init use the platform's default trusted
        // certificates.
        trustManagers.add(getTrustManager(null));
        return new TrustManager[]{new CompositeX509TrustManager(trustManagers)};
    }

    private static X509TrustManager getTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // The factory may return several managers; the first X509 one is used, and a factory with
        // none ends in the KeyStoreException below.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new KeyStoreException("No X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            check(chain, authType, true);
        } catch (CertificateException exception) {
            // chain[0] is the peer's own certificate; it is saved before rethrowing, so the
            // handshake still fails.
            refused = chain[0];
            throw exception;
        }
    }

    private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                if (server) {
                    trustManager.checkServerTrusted(chain, authType);
                } else {
                    trustManager.checkClientTrusted(chain, authType);
                }
                // One acceptance is enough; later managers are not consulted.
                return;
            } catch (CertificateException exception) {
                last = exception;
            }
        }
        // Reached only when every manager threw; last holds the exception of the final one tried.
        throw last;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : trustManagers) {
            for (X509Certificate certificate : trustManager.getAcceptedIssuers()) {
                issuers.add(certificate);
            }
        }
        // The issuers of all managers are concatenated in order, so a certificate trusted by both
        // appears twice.
        return issuers.toArray(new X509Certificate[0]);
    }
}
