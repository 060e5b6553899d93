/*
 * Wraps the platform's default X509 trust manager and adds pinning to server checks. The platform
 * must first accept the chain. Until expiresAt passes, at least one certificate in the chain must
 * also match a pin. Client checks and accepted issuers go to the platform unchanged.
 */
package security;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when the platform trusts its chain and one certificate of the chain has a
 * pinned SHA-1 fingerprint (hex). Pins stop being enforced after expiresAt (ms); 0 means never.
 */
public class PinnedTrustManager implements X509TrustManager
{

    /**
     * Hex SHA-1 fingerprints. Colons and letter case are ignored when matching, and null entries
     * are skipped.
     */
    private final String[] pins;

    private final String host;

    private final long expiresAt;

    private final X509TrustManager platform;

    public PinnedTrustManager(String[] pins, String host, long expiresAt)
    {
        this.pins = pins;
        this.host = host;
        this.expiresAt = expiresAt;
        // Looked up once per instance. If the lookup fails, the constructor throws
        // IllegalStateException.
        this.platform = platformTrustManager();
    }

    private static X509TrustManager platformTrustManager()
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("No platform trust manager", e);
        }
        throw new IllegalStateException("No platform trust manager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // This check runs first, so a matching pin cannot rescue a chain the platform rejects; the
        // platform's exception propagates.
        platform.checkServerTrusted(chain, authType);
        // Once expiresAt (ms since the epoch) is positive and has passed, the platform's verdict
        // alone decides.
        if (expiresAt > 0 && System.currentTimeMillis() > expiresAt)
        {
            return;
        }
        // Any certificate in the chain counts, whether leaf, intermediate or root. While pins are
        // enforced, an empty pins array always ends in the exception below.
        for (X509Certificate certificate : chain)
        {
            String fingerprint = fingerprint(certificate);
            for (String pin : pins)
            {
                // Example: pin "ab:cd:..." becomes "abcd..." and matches the uppercase "ABCD..."
                // returned by fingerprint.
                if (pin != null && pin.replace(":", "").equalsIgnoreCase(fingerprint))
                {
                    return;
                }
            }
        }
        throw new CertificateException("No pinned certificate in the chain of " + host);
    }

    private static String fingerprint(X509Certificate certificate) throws CertificateException
    {
        try
        {
            // SHA-1 of the certificate's DER encoding gives 20 bytes, which become 40 hex
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                // %02X prints a negative byte as unsigned: -1 gives "FF" and 10 gives "0A".
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            // Any digest or encoding failure becomes a CertificateException, which fails the trust
            // check.
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return platform.getAcceptedIssuers();
    }
}
