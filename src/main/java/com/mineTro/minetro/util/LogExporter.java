package com.mineTro.minetro.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/**
 * Uploads log text to the mclo.gs paste API. The address can be changed with the system property
 * minetro.mclogs-url.
 */
public class LogExporter {
    private static final String API_URL = System.getProperty("minetro.mclogs-url", "https://api.mclo.gs/1/log");

    /**
     * Posts the text as the form field content.
     *
     * @param content The log text to upload
     * @return A future with the URL the log is served at; it fails with the API's error
     */
    public static CompletableFuture<String> uploadLogs(String content) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(API_URL))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("content=" + URLEncoder.encode(content, StandardCharsets.UTF_8)))
            .build();
        return HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                JsonObject answer = JsonParser.parseString(response.body()).getAsJsonObject();
                if (!answer.get("success").getAsBoolean()) {
                    throw new IllegalStateException(answer.get("error").getAsString());
                }
                return answer.get("url").getAsString();
            });
    }
}
