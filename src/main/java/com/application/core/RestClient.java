/*
 * Fetches a configuration as JSON and downloads database and suite files over HTTPS with OkHttp,
 * posting each handler callback to the main thread through mainHandler. The constructor builds the
 * first client, which trusts a bundled CA alongside the system CAs and checks host names; the host
 * name check stores a certificate it refuses in the static CompositeX509TrustManager.refused. Once
 * the user accepts that certificate, trustAcceptedCertificate swaps in a client that also trusts
 * it, and isTrusted applies the same two tests to a single certificate. getExceptionMessage turns
 * transport failures into localized messages for the failure callbacks.
 */
package com.application.core;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.application.core.objects.Configuration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST client used to fetch configurations, databases and suites.
 */
public class RestClient {
    /**
     * In seconds, used as the read timeout of both clients; the connect timeout comes from the
     * constructor instead.
     */
    private static final int READ_TIMEOUT = 10;
    private static final String TAG = "RestClient";

    private final Context context;
    private final int connectTimeout;
    /**
     * Bound to the main looper: OkHttp runs callbacks on its own threads, so every handler call
     * below is posted through this.
     */
    private final Handler mainHandler;

    /**
     * Replaced by trustAcceptedCertificate; stays null if building it in the constructor throws,
     * since that failure is only logged.
     */
    private OkHttpClient client;
    /** The CA of res/raw/rootca_v2. */
    private Certificate ca;
    /** Trusts the CA's and the system's certificates. */
    private X509TrustManager trustManager;
    /** The server certificate that the user accepted, trusted on top of those. */
    private X509Certificate acceptedCertificate;
    /**
     * Checks host names as usual, but passes the accepted certificate whatever host it names; a
     * certificate that fails is the refused one, for the user to accept.
     */
    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            try {
                // The peer's own certificate comes first in the chain, so index 0 is the server
                // certificate that is compared and recorded.
                Certificate certificate = session.getPeerCertificates()[0];
                if (certificate.equals(acceptedCertificate) || OkHostnameVerifier.INSTANCE.verify(hostname, session)) {
                    return true;
                }
                // Kept in a static field so that trustAcceptedCertificate can pick it up after the
                // user accepts; each new refusal overwrites the one before.
                CompositeX509TrustManager.refused = (X509Certificate) certificate;
            } catch (SSLPeerUnverifiedException e) {
                // No certificate: nothing to pass.
            }
            return false;
        }
    };

    /**
     * connectTimeout is in seconds. The client is built right away, and an exception, for example
     * while reading the raw CA, is logged rather than thrown.
     */
    public RestClient(Context context, int connectTimeout) {
        this.context = context;
        this.connectTimeout = connectTimeout;
        this.mainHandler = new Handler(context.getMainLooper());

        try {
            this.client = getOkHttpClient();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * Also sets the ca and trustManager fields, which isTrusted and the accepting client read, so
     * it has to have run before either is used.
     */
    @NonNull
    private OkHttpClient getOkHttpClient() throws Exception {
        // Load CA certificate from res/raw/rootca_v2.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInputStream = context.getResources().openRawResource(R.raw.rootca_v2);
        ca = cf.generateCertificate(caInputStream);
        caInputStream.close();

        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // A KeyStore must be loaded before entries can be set; loading from null creates it empty,
        // so it holds only the bundled CA.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore.
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");

        // Use a TrustManager that also accepts the system-trusted CAs
        TrustManager trustManagers[] = CompositeX509TrustManager.getTrustManagers(keyStore);

        // Now use our TrustManager(s)
        sslContext.init(null, trustManagers, null);
        // Kept so the accepting client can hand every certificate other than the accepted one to
        // this manager.
        trustManager = (X509TrustManager) trustManagers[0];

        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                .hostnameVerifier(hostnameVerifier)
                .build();
    }

    /**
     * Needs trustManager from getOkHttpClient, because each chain not led by the accepted
     * certificate is checked by it. Uses the same timeouts and host name verifier as the first
     * client.
     */
    @NonNull
    private OkHttpClient getAcceptingOkHttpClient() throws NoSuchAlgorithmException, KeyManagementException {
        // Create a trust manager that also trusts the certificate that the user accepted
        final TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Certificate equality compares encoded forms; with acceptedCertificate still null
                // this never matches, so every chain goes to the CA and system checks.
                if (!chain[0].equals(acceptedCertificate)) {
                    trustManager.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{};
            }
        }};

        // Install the trust manager
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());

        // Create an ssl socket factory with our trust manager
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0])
                .hostnameVerifier(hostnameVerifier)
                .build();
    }

    /**
     * Trusts from now on the server certificate that was refused last, which the user accepted.
     */
    public void trustAcceptedCertificate() {
        try {
            // Takes whatever was refused last in the process; if nothing was, this is null and the
            // new client trusts nothing extra. Calls already queued on the old client stay on its
            // dispatcher, which cancelAllRequests no longer reaches.
            acceptedCertificate = CompositeX509TrustManager.refused;
            client = getAcceptingOkHttpClient();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * Whether the server certificate is signed by the CA or is the one that the user accepted.
     */
    public boolean isTrusted(X509Certificate certificate) {
        try {
            // Throws for any certificate whose signature the CA's public key does not verify; that
            // case falls to the equality check, which is false while nothing has been accepted.
            certificate.verify(ca.getPublicKey());
            return true;
        } catch (Exception e) {
            return certificate.equals(acceptedCertificate);
        }
    }

    public void cancelAllRequests() {
        // A call cancelled before its response arrives reaches onFailure with an IOException, so
        // its handler still gets a failure callback, with the generic network message.
        client.dispatcher().cancelAll();
    }

    /**
     * Only transport errors reach onLoadConfigurationFailed; a non-2xx status, or a body that
     * throws JSONException while becoming a Configuration, is reported as unsupported for the url.
     */
    void loadConfiguration(String url, final LoadConfigurationHandler handler) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "onFailure(" + call + ", " + e + ")");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // sslError is true for any SSLException, such as a certificate refused
                        // during the handshake, so the handler can tell certificate problems from
                        // others.
                        handler.onLoadConfigurationFailed(e instanceof SSLException,
                                getExceptionMessage(e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");
                if (response.isSuccessful()) {
                    try {
                        // string() reads the whole body into memory and closes it.
                        String jsonString = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonString);
                        final Configuration configuration = new Configuration(jsonObject);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadConfigurationSucceeded(configuration);
                            }
                        });
                    } catch (JSONException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadConfigurationUnsupported(url);
                            }
                        });
                    }
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onLoadConfigurationUnsupported(url);
                        }
                    });
                }
            }
        });
    }

    /**
     * Streams the body into a new temp file in the cache dir, which goes to
     * onLoadDatabaseSucceeded and is not deleted here. The failure arguments depend on where it
     * fails: a transport error gives 500 without retry, an error while reading or writing the body
     * gives 500 with retry and the timed-out text, and a non-2xx status gives that status without
     * retry.
     */
    public void loadDatabase(String url, final LoadDatabaseHandler handler) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "onFailure(" + call + ", " + e + ")");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onLoadDatabaseFailed(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                e instanceof SSLException,
                                false,
                                getExceptionMessage(e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");
                if (response.isSuccessful()) {
                    try {
                        InputStream input = response.body().byteStream();
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(input);

                        // Save downloaded file to temporary location.
                        final File file = File.createTempFile("temp_", "_handled", context.getCacheDir());
                        OutputStream output = new FileOutputStream(file);
                        byte[] data = new byte[1024];
                        long total = 0;
                        int count;
                        // -1 when the server sends no length.
                        long fileLength = response.body().contentLength();

                        while ((count = bufferedInputStream.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);

                            // Without a content length (-1) the share done is unknown: 0.
                            final double progress = fileLength > 0 ? (double) total / (double) fileLength : 0;
                            // One post per chunk read, so progress is a fraction from 0 to 1, not
                            // a percent: with 4096 bytes announced and 1024 written so far it is
                            // 0.25.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onLoadDatabaseProgress(progress);
                                }
                            });
                        }

                        // Flush and close the streams.
                        output.flush();
                        output.close();
                        bufferedInputStream.close();

                        // Posted only after the streams are closed, so the handler receives the
                        // complete file.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadDatabaseSucceeded(file);
                            }
                        });
                    } catch (Exception e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception in the download, not only a timeout, shows the
                                // timed-out text and allows a retry.
                                handler.onLoadDatabaseFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, true,
                                        context.getString(R.string.error_timed_out));
                            }
                        });
                    }
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The only failure that passes the real HTTP status, for example 404;
                            // the others use 500.
                            handler.onLoadDatabaseFailed(response.code(), false, false,
                                    context.getString(R.string.error_network));
                        }
                    });
                }
            }
        });
    }

    /**
     * Same download, progress and failure rules as loadDatabase, reported to the suite callbacks.
     * url must be an absolute http or https URL, since HttpUrl.parse returns null for anything
     * else.
     */
    public void loadSuite(String url, final LoadSuiteHandler handler) {
        HttpUrl suiteUrl = HttpUrl.parse(url).newBuilder().addQueryParameter("op", "suiteDownload").build();

        Request request = new Request.Builder().url(suiteUrl).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "onFailure(" + call + ", " + e + ")");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR,
                                e instanceof SSLException,
                                false,
                                getExceptionMessage(e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");
                if (response.isSuccessful()) {
                    try {
                        InputStream input = response.body().byteStream();
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(input);

                        // Save downloaded file to temporary location.
                        final File file = File.createTempFile("temp_", "_handled", context.getCacheDir());
                        OutputStream output = new FileOutputStream(file);
                        byte[] data = new byte[1024];
                        long total = 0;
                        int count;
                        long fileLength = response.body().contentLength();

                        while ((count = bufferedInputStream.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);

                            // Without a content length (-1) the share done is unknown: 0.
                            final double progress = fileLength > 0 ? (double) total / (double) fileLength : 0;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onLoadSuiteProgress(progress);
                                }
                            });
                        }

                        // Flush and close the streams.
                        output.flush();
                        output.close();
                        bufferedInputStream.close();

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadSuiteSucceeded(file);
                            }
                        });
                    } catch (Exception e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, true,
                                        context.getString(R.string.error_timed_out));
                            }
                        });
                    }
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onLoadSuiteFailed(response.code(), false, false,
                                    context.getString(R.string.error_network));
                        }
                    });
                }
            }
        });
    }

    /**
     * The three specific checks must stay ahead of the IOException branch: SSLException,
     * SocketTimeoutException and UnknownHostException all extend IOException and would otherwise
     * get the generic network text.
     */
    private String getExceptionMessage(Exception e) {
        if (e instanceof SSLException) {
            return context.getString(R.string.error_ssl_certificate);
        } else if (e instanceof SocketTimeoutException) {
            return context.getString(R.string.error_timed_out);
        } else if (e instanceof UnknownHostException) {
            return context.getString(R.string.error_unknown_host);
        } else if (e instanceof IOException) {
            // Another IOException is matched on its message text instead, so a message containing
            // "timed out" still gets the timed-out text.
            if (e.getMessage() != null) {
                if (e.getMessage().contains("UnknownHostException")) {
                    return context.getString(R.string.error_unknown_host);
                } else if (e.getMessage().contains("timed out")) {
                    return context.getString(R.string.error_timed_out);
                } else {
                    return context.getString(R.string.error_network);
                }
            } else {
                return context.getString(R.string.error_network);
            }
        } else {
            return e.getLocalizedMessage();
        }
    }

    /**
     * Each method is called on the main thread, posted through mainHandler.
     */
    public interface LoadConfigurationHandler {
        void onLoadConfigurationSucceeded(Configuration configuration);
        void onLoadConfigurationFailed(boolean sslError, String message);
        void onLoadConfigurationUnsupported(String url);
    }

    /**
     * code is the HTTP status, or 500 when none applies; allowRetry is true only when the body
     * failed during download; progress runs from 0 to 1 and stays 0 when the length is unknown.
     */
    public interface LoadDatabaseHandler {
        void onLoadDatabaseSucceeded(File file);
        void onLoadDatabaseProgress(double progress);
        void onLoadDatabaseFailed(int code, boolean sslError, boolean allowRetry, String message);
    }

    /**
     * Same arguments, ranges and main-thread delivery as LoadDatabaseHandler.
     */
    public interface LoadSuiteHandler {
        void onLoadSuiteSucceeded(File file);
        void onLoadSuiteProgress(double progress);
        void onLoadSuiteFailed(int code, boolean sslError, boolean allowRetry, String message);
    }
}
