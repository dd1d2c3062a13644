/*
 * Obtains a project's Configuration from a JSON file cached on disk, falling back to the project's
 * host over REST when that file cannot be read or parsed. As the RestClient callback, it caches
 * each downloaded result before forwarding it. It retries the older endpoint when the newer one is
 * unsupported, and settles on an empty default Configuration when both are. The handler given to
 * loadConfiguration receives every outcome.
 */
package com.application.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.application.core.objects.BaseProject;
import com.application.core.objects.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class ConfigurationLoader implements RestClient.LoadConfigurationHandler {

    private static final String TAG = "ConfigurationLoader";

    private final RestClient restClient;
    private final BaseProject project;

    /**
     * Set by loadConfiguration before any request starts, so the REST callbacks started there find
     * it set; a later call replaces it.
     */
    private LoadConfigurationHandler handler;

    public interface LoadConfigurationHandler {
        void onLoadConfigurationSucceeded(Configuration configuration);

        void onLoadConfigurationFailed(boolean sslError, String message);
    }

    public ConfigurationLoader(Context context, BaseProject project) {
        this.restClient = new RestClient(context, 3);
        this.project = project;
    }

    public void loadConfiguration(LoadConfigurationHandler handler) {
        try {
            this.handler = handler;

            FileInputStream configurationFile = new FileInputStream(project.getConfigurationFile());

            try {
                FileChannel fileChannel = configurationFile.getChannel();
                MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
                String content = Charset.defaultCharset().decode(mappedByteBuffer).toString();

                JSONObject json = new JSONObject(content);
                Configuration configuration = new Configuration(json);

                handler.onLoadConfigurationSucceeded(configuration);
            } finally {
                configurationFile.close();
            }
        } catch (Exception e) {
            // Any failure, including a missing file or malformed JSON, falls back to the newer
            // endpoint. The file is written again only after a download succeeds or both endpoints
            // turn out to be unsupported.
            restClient.loadConfiguration(newEndpoint(), this);
        }
    }

    public void trustAcceptedCertificate() {
        restClient.trustAcceptedCertificate();
    }

    public void cancelAllRequests() {
        restClient.cancelAllRequests();
    }

    @Override
    public void onLoadConfigurationSucceeded(Configuration configuration) {
        persistConfiguration(configuration);
        handler.onLoadConfigurationSucceeded(configuration);
    }

    @Override
    public void onLoadConfigurationUnsupported(String url) {
        // Compares the unsupported URL to tell which endpoint answered: the newer one leads to a
        // retry on the older, anything else ends with the default.
        if (newEndpoint().equals(url)) {
            restClient.loadConfiguration(oldEndpoint(), this);
        } else {
            Configuration c = new Configuration();
            persistConfiguration(c);
            handler.onLoadConfigurationSucceeded(c);
        }
    }

    @Override
    public void onLoadConfigurationFailed(boolean sslError, String message) {
        handler.onLoadConfigurationFailed(sslError, message);
    }

    @NonNull
    private String newEndpoint() {
        return project.getHostUrl() + "/smartdomuspad/modules/system/dpadaction.php?op=getConfigurationJSON";
    }

    @NonNull
    private String oldEndpoint() {
        return project.getHostUrl() + "/smartdomuspad/webappconfig.json";
    }

    private void persistConfiguration(Configuration configuration) {

        try {
            File configurationFile = project.getConfigurationFile();
            File configurationDir = configurationFile.getParentFile();

            // mkdirs returns false when the directory already exists, so the isDirectory check
            // lets the write go ahead in that case.
            if (configurationDir.mkdirs() || configurationDir.isDirectory()) {
                FileWriter configurationFileWriter = new FileWriter(configurationFile);

                try {
                    configurationFileWriter.write(configuration.toString());
                } finally {
                    configurationFileWriter.flush();
                    configurationFileWriter.close();
                }

            }
        } catch (IOException e) {
            // A write failure is dropped, so the caller is still notified with the configuration
            // even when it could not be cached.
            return;
        }
    }

}
