/*
 * Stand-in for Android's "AndroidCAStore" key store, the device's trusted CA certificates, which no
 * JVM here has. load(null) fills it with the JVM's trusted CA certificates; aliases and
 * getCertificate work, every other member throws UnsupportedOperationException.
 */
package castore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class AndroidCAStoreProvider extends Provider {
    public AndroidCAStoreProvider() {
        super("AndroidCAStore", "1.0", "Stand-in for Android's trusted CA store");
        put("KeyStore.AndroidCAStore", Spi.class.getName());
    }

    public static final class Spi extends KeyStoreSpi {
        private final Map<String, Certificate> certs = new LinkedHashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                X509Certificate[] issuers = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers();
                certs.clear();
                // Aliases here are "system:" plus an index into the JVM's trusted issuers, unlike
                // Android's AndroidCAStore, whose system aliases are "system:" plus the
                // certificate's file name.
                for (int i = 0; i < issuers.length; i++) certs.put("system:" + i, issuers[i]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(certs.keySet());
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certs.get(alias);
        }

        private static UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException("not part of the AndroidCAStore stand-in");
        }

        @Override public Key engineGetKey(String alias, char[] password) { throw unsupported(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw unsupported(); }
        @Override public Date engineGetCreationDate(String alias) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unsupported(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unsupported(); }
        @Override public void engineDeleteEntry(String alias) { throw unsupported(); }
        /**
         * This and engineSize, engineIsCertificateEntry, engineGetCertificateAlias and
         * engineGetCreationDate throw in this stub, whereas Android's store answers them.
         */
        @Override public boolean engineContainsAlias(String alias) { throw unsupported(); }
        @Override public int engineSize() { throw unsupported(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw unsupported(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unsupported(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unsupported(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw unsupported(); }
    }
}
