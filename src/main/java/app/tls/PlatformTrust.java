/*
 * Builds the app's TLS trust and parses talkgroup and source fields from JSON messages.
 * initSslContext loads the .pem and .crt assets under certs, plus activeSystemCaPem when set, into
 * an in-memory KeyStore, pairs its trust manager with the platform default in a
 * CombinedTrustManager, and caches the manager and SSLContext in static fields. fetchCaCertificate
 * downloads a PEM and hands it to findSystemCaCert, which checks it against a bundled signing CA
 * and returns its details. The other helpers read assets and bytes, parse certificates and
 * normalise tgid values through DniUtils.
 */
package app.tls;

import app.cert.CaCertificateInfo;
import app.dni.DniUtils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.jalrimex.android.pttclient.PTTClientApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.platform.Platform;
import org.json.JSONObject;
import model.Route;

public abstract class PlatformTrust {

    /**
     * Set together with trustManager by initSslContext; while non-null, initSslContext returns it
     * without rebuilding, so certificate changes made afterwards do not reach it.
     */
    public static SSLContext sslContext = null;
    public static CombinedTrustManager trustManager = null;

    /**
     * PEM text read only by initSslContext; it reaches the key store only if set before the
     * context is first built, and a blank value is ignored.
     */
    public static String activeSystemCaPem = null;

    /**
     * Splits the subject DN on commas and returns the text after the first CN= part, e.g. CN=Relay
     * CA,O=Ops gives Relay CA; without a CN part it returns the fixed label Imported System.
     */
    public static String getCommonName(X509Certificate cert) {
        String dn = cert.getSubjectX500Principal().getName();

        for (String part : dn.split(",")) {
            part = part.trim();
            if (part.startsWith("CN=")) {
                return part.substring(3);
            }
        }

        return "Imported System";
    }

    /**
     * Fetches url with a blocking GET and, for a 2xx response with a non-blank body, returns
     * findSystemCaCert's result for that text. Any other status or a missing body closes the
     * response and fails with the status code in the message. Every throwable, checked ones
     * included, is rethrown unchanged through sneakyThrow, so callers can get IOException or
     * CertificateException without a throws clause.
     */
    public static CaCertificateInfo fetchCaCertificate(Context context, OkHttpClient httpClient, String url) {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("GET", null);
            Request request = requestBuilder.build();

            // Синхронное выполнение вызова
            // A call may run only once. A second execute throws IllegalStateException.
            Response response = httpClient.newCall(request).execute();

            int code = response.code();
            if (code >= 200 && code < 300) {
                ResponseBody body = response.body();
                if (body != null) {
                    String responsePem = body.string();
                    if (responsePem.trim().isEmpty()) {
                        throw new IOException("Empty CA certificate payload");
                    }

                    return findSystemCaCert(context, responsePem);
                }
            }
            response.close();
            throw new IOException("Failed to fetch CA cert: HTTP " + code);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Synchronized so concurrent first callers build the context once; later calls return the
     * cached one. Failures other than a single unreadable asset file are logged and wrapped in a
     * RuntimeException.
     */
    public static synchronized SSLContext initSslContext(Context context) {
    	if (sslContext != null) return sslContext;

        try {
            // Создаем KeyStore
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before entries can be added; null arguments create an
            // empty in-memory store.
            keyStore.load(null, null);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            // Загружаем все .pem и .crt файлы из assets/certs
            String[] certFiles = context.getAssets().list("certs");
            if (certFiles != null) {
                for (String fileName : certFiles) {
                    if (!fileName.endsWith(".pem") && !fileName.endsWith(".crt")) continue;

                    try (InputStream certStream = context.getAssets().open("certs/" + fileName)) {
                        ArrayList certs = parseCertificates(certFactory, readAllBytes(certStream));
                        for (int i = 0; i < certs.size(); i++) {
                            // Each certificate gets the file name plus its index as alias, e.g.
                            // ca.pem-0 and ca.pem-1, so several certificates from one bundle do
                            // not overwrite each other.
                            keyStore.setCertificateEntry(fileName + "-" + i, (Certificate) certs.get(i));
                            Log.i("PlatformTrustManager", "Bundled CA loaded: " + fileName + " subject=" + ((X509Certificate) certs.get(i)).getSubjectDN());
                        }
                    } catch (Exception e) {
                        // A file that fails to read or parse is logged and skipped while the other
                        // files still load.
                        Log.w("PlatformTrustManager", "Skip cert " + fileName + ": " + e.getMessage());
                    }
                }
            }

            // Only the first certificate in activeSystemCaPem is read; a parse failure is logged
            // and the bundled entries are still used.
            if (activeSystemCaPem != null && !activeSystemCaPem.trim().isEmpty()) {
                try (InputStream activeCertStream = new ByteArrayInputStream(activeSystemCaPem.getBytes(StandardCharsets.UTF_8))) {
                    X509Certificate activeSystemCa = (X509Certificate) certFactory.generateCertificate(activeCertStream);
                    keyStore.setCertificateEntry("active-system-ca", activeSystemCa);
                } catch (Exception e) {
                    Log.w("PlatformTrustManager", "Unable to load active system CA: " + e.getMessage());
                }
            }

            // Настраиваем TrustManager на основе нашего KeyStore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            
            // Получаем системные TrustManagers
            TrustManagerFactory systemTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            systemTmf.init((KeyStore) null);

            // Объединяем их
            X509TrustManager customTM = null;
            X509TrustManager systemTM = null;
            // Only the first X509TrustManager from each factory is used; finding none is treated
            // as a failure.
            for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    customTM = (X509TrustManager) tm;
                    break;
                }
            }
            if (customTM == null) throw new IllegalStateException("No X509TrustManager found");

            for (javax.net.ssl.TrustManager tm : systemTmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    systemTM = (X509TrustManager) tm;
                    break;
                }
            }
            if (systemTM == null) throw new IllegalStateException("No X509TrustManager found");

            // Создаем комбинированный TrustManager
            trustManager = new CombinedTrustManager(customTM, systemTM);
            
            // Инициализируем SSLContext
            sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
            // Bundled CAs are checked first and the platform store is the fallback; the null
            // arguments select default key managers and random source.
            sslContext.init(null, new javax.net.ssl.TrustManager[]{trustManager}, null);

            Log.i("PlatformTrustManager", "PlatformTrustManager SSLContext initialised");
            return sslContext;

        } catch (Exception e) {
            Log.e("PlatformTrustManager", "Failed to initialise PlatformTrustManager", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the context on first use; app is passed as the Context whose assets are read.
     */
    public static synchronized CombinedTrustManager getTrustManager(PTTClientApplication app) {
        if (trustManager == null) initSslContext(app);
        return trustManager;
    }

    // Разбирает все PEM-блоки; если их нет, пробует разобрать данные целиком (DER)
    public static ArrayList parseCertificates(CertificateFactory certFactory, byte[] data) throws IOException, CertificateException {
        ArrayList certs = new ArrayList();
        String text = new String(data, StandardCharsets.UTF_8);
        int position = 0;
        while (true) {
            // Each search resumes after the previous END marker, so blocks are parsed in file
            // order; a BEGIN without a matching END stops the scan and keeps what was found.
            int begin = text.indexOf("-----BEGIN CERTIFICATE-----", position);
            if (begin < 0) {
                break;
            }
            position = text.indexOf("-----END CERTIFICATE-----", begin);
            if (position < 0) {
                break;
            }
            // длина "-----END CERTIFICATE-----"
            position += 25;
            String pemBlock = text.substring(begin, position);
            try (InputStream pemStream = new ByteArrayInputStream(pemBlock.getBytes(StandardCharsets.UTF_8))) {
                // A malformed block throws out of the method and discards certificates already
                // collected, so the caller loses the whole file.
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(pemStream);
                if (cert != null) {
                    certs.add(cert);
                }
            }
        }
        // The raw bytes are tried as one DER certificate only when no PEM block produced one;
        // empty input returns an empty list.
        if (certs.isEmpty() && data.length > 0) {
            try (InputStream derStream = new ByteArrayInputStream(data)) {
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(derStream);
                if (cert != null) {
                    certs.add(cert);
                }
            }
            return certs;
        }
        return certs;
    }

    public static X509Certificate parseCertificate(String pem) throws UnsupportedEncodingException, CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes("UTF-8")));
    }

    /**
     * Returns null when the message has no tgid, or holds a string that DniUtils.normalizeTgid
     * rejects and that does not parse as an int. Otherwise the Route gets either the normalised
     * text with number -1, or the number with null text; Long values are narrowed by intValue and
     * other types go through optInt with -1 as default.
     */
    public static Route parseTalkgroup(JSONObject message) {
        boolean hasTgid = message.has("tgid");
        String textTgid = null;
        if (hasTgid) {
            Object value = message.opt("tgid");
            int numericTgid = -1;
            if (value instanceof String) {
                String normalized = DniUtils.normalizeTgid((String) value);
                if (normalized != null) {
                    textTgid = normalized;
                } else {
                    try {
                        numericTgid = Integer.parseInt(((String) value).trim());
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            } else {
                numericTgid = value instanceof Integer ? ((Integer) value).intValue()
                        : value instanceof Long ? ((Long) value).intValue() : message.optInt("tgid", -1);
            }
            return new Route(numericTgid, textTgid);
        }
        return null;
    }

    /**
     * Copies each read into its own chunk, then concatenates them into one array sized by the
     * running total; reads until -1 and leaves the stream open.
     */
    public static byte[] readAllBytes(InputStream stream) throws IOException {
        ArrayList<byte[]> chunks = new ArrayList<>();
        byte[] buffer = new byte[4096];
        int total = 0;
        while (true) {
            int read = stream.read(buffer);
            if (read == -1) {
                break;
            }
            byte[] chunk = new byte[read];
            System.arraycopy(buffer, 0, chunk, 0, read);
            chunks.add(chunk);
            total += read;
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }
        return result;
    }

    public static String readAsset(Context context, String path) throws IOException {
        InputStream assetStream = context.getAssets().open(path);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = assetStream.read(buffer);
            if (read == -1) {
                break;
            }
            output.write(buffer, 0, read);
        }
        assetStream.close();
        return output.toString("UTF-8");
    }

    // Проверяет, что присланный системный CA подписан встроенным CA из assets/certs
    public static CaCertificateInfo findSystemCaCert(Context context, String pem) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {
        // Only the first asset whose name ends in .crt or .pem and whose lower-cased name contains
        // system_ca_signing is used; a failure while checking it ends the search with that
        // exception.
        String[] certFiles = context.getAssets().list("certs");
        if (certFiles == null) {
            throw new IOException("No certs assets found");
        }
        int count = certFiles.length;
        int index = 0;
        while (index < count) {
            String fileName = certFiles[index];
            // && binds before ||, so a name is skipped when it has neither extension or lacks the
            // signing tag.
            if (!fileName.endsWith(".crt") && !fileName.endsWith(".pem") || !fileName.toLowerCase(Locale.US).contains("system_ca_signing")) {
                index++;
                continue;
            }
            Certificate signingCa = parseCertificate(readAsset(context, "certs/".concat(fileName)));
            X509Certificate systemCa = parseCertificate(pem);
            // An expired or not-yet-valid certificate throws a CertificateException subclass here,
            // before the signature check.
            systemCa.checkValidity();
            try {
                // Only a SignatureException is turned into the explanatory CertificateException;
                // key or provider errors from verify propagate as they are.
                systemCa.verify(signingCa.getPublicKey());
            } catch (SignatureException e) {
                throw new CertificateException("System CA is not signed by this app's System CA Signing CA. Rebuild the APK with PAS_SYSTEM_CA_SIGNING_CA_CERT_PEM_B64URL matching the CA that issued the server's system CA.");
            }
            Key publicKey = systemCa.getPublicKey();
            // The fingerprint is the first 16 bytes of the SHA-256 digest of the encoded public
            // key, written as 32 lower-case hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded());
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                builder.append(String.format(Locale.US, "%02x", digest[i]));
            }
            String fingerprint = builder.toString();
            String commonName = getCommonName(systemCa);
            return new CaCertificateInfo(pem, fingerprint, commonName, systemCa);
        }
        // Reached when no asset name matched, including an empty certs directory.
        throw new IOException("system_ca_signing CA cert not found in assets/certs");
    }

    /**
     * Prefers the normalised form of value and otherwise falls back to the decimal number, e.g. 42
     * gives 42 when normalisation returns null.
     */
    public static String tgidToString(int numericTgid, String value) {
        String normalized = DniUtils.normalizeTgid(value);
        if (normalized != null) {
            return normalized;
        }
        return String.valueOf(numericTgid);
    }

    /**
     * Strings are normalised or else reduced to their digits, e.g. 12-34 becomes 1234; Integer and
     * Long values are printed, Long narrowed by intValue. A missing key makes get throw, which is
     * swallowed, and that case and any other type fall back to optInt with 0.
     */
    public static String readTgid(JSONObject message) {
        try {
            Object value = message.get("tgid");
            if (value instanceof String) {
                String trimmed = ((String) value).trim();
                String normalized = DniUtils.normalizeTgid(trimmed);
                if (normalized != null) {
                    return normalized;
                }
                return trimmed.replaceAll("[^0-9]", "");
            }
            if (value instanceof Integer) {
                return String.valueOf((Integer) value);
            }
            if (value instanceof Long) {
                return String.valueOf(((Long) value).intValue());
            }
        } catch (Exception e) {}
        return String.valueOf(message.optInt("tgid", 0));
    }

    /**
     * Returns the normalised string when there is one, otherwise the number boxed as an Integer.
     */
    public static Object tgidToValue(int numericTgid, String value) {
        String normalized = DniUtils.normalizeTgid(value);
        if (normalized != null) {
            return normalized;
        }
        return numericTgid;
    }

    /**
     * Takes srcDni with every non-digit removed and returns it only if exactly 16 digits remain
     * and DniUtils.isValidDni accepts it; otherwise a non-empty srcUUID, and finally an empty
     * string.
     */
    public static String getSourceId(JSONObject message) {
        String dni = message.optString("srcDni", "").trim().replaceAll("[^0-9]", "");
        if (dni.length() == 16 && DniUtils.isValidDni(dni)) {
            return dni;
        }
        String uuid = message.optString("srcUUID", null);
        if (uuid != null && !uuid.isEmpty()) {
            return uuid;
        }
        return "";
    }

    // Пробрасывает исключение без объявления throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
        // as is; the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
