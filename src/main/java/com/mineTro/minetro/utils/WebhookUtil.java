package com.mineTro.minetro.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mineTro.minetro.debug.DebugManager;

import java.awt.Color;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

/**
 * State is static and shared. initialize must run before any send; until then httpClient is null
 * and the send fails inside the try block.
 */
public class WebhookUtil {
    private static final Gson gson = new Gson();
    private static HttpClient httpClient;
    private static DebugManager debugManager;
    /**
     * Webhook URLs must start with this; a different Discord API base (discord-api-url) moves it.
     */
    private static String webhookUrlPrefix = "https://discord.com/api/webhooks/";

    /**
     * Calling this again replaces both the debug manager and the client. Logging stays silent
     * while the manager is null.
     */
    public static void initialize(DebugManager debugManager) {
        WebhookUtil.debugManager = debugManager;
        if (debugManager != null) {
            debugManager.info("WEBHOOK", "Initializing WebhookUtil with debug manager");
        }
        httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)) // Timeout de conexão de 10s
            .build();
    }

    /**
     * Points the webhook URL check at another Discord API base, such as http://127.0.0.1:8787/api/v10/.
     */
    public static void setApiBaseUrl(String apiBaseUrl) {
        webhookUrlPrefix = apiBaseUrl.replaceFirst("/?$", "/") + "webhooks/";
    }

    private static void debug(String message, Object... args) {
        if (debugManager != null) {
            debugManager.info("WEBHOOK", message, args);
        }
    }

    private static void warning(String message, Object... args) {
        if (debugManager != null) {
            debugManager.warning("WEBHOOK", message, args);
        }
    }

    /**
     * Envia um webhook para o Discord com a mensagem fornecida.
     * 
     * @param webhookUrl URL do webhook do Discord
     * @param title      Título da mensagem
     * @param description Conteúdo da mensagem
     * @param color      Cor do embed (formato hexadecimal, ex: 0x3498DB para azul)
     */
    public static void sendWebhook(String webhookUrl, String title, String description, int color) {
        sendWebhook(webhookUrl, title, description, color, null);
    }

    /**
     * Envia um webhook para o Discord com a mensagem fornecida.
     * 
     * @param webhookUrl URL do webhook do Discord
     * @param title      Título da mensagem
     * @param description Conteúdo da mensagem
     * @param color      Cor do embed (ex: Color.BLUE)
     */
    public static void sendWebhook(String webhookUrl, String title, String description, Color color) {
        // getRGB packs alpha into the top byte, and the mask keeps only RGB. For example,
        // Color.BLUE gives 0xFF0000FF, which becomes 0x0000FF (255).
        sendWebhook(webhookUrl, title, description, color.getRGB() & 0xFFFFFF, null);
    }

    /**
     * Envia um webhook para o Discord com a mensagem fornecida.
     * 
     * @param webhookUrl  URL do webhook do Discord
     * @param title       Título da mensagem
     * @param description Conteúdo da mensagem
     * @param color       Cor do embed
     * @param username    Nome do usuário do webhook (opcional)
     */
    private static void sendWebhook(String webhookUrl, String title, String description, int color, String username) {
        // This is logged before the URL check, so rejected sends appear too. Only the description
        // length is logged. %06X pads, so 255 prints as #0000FF.
        debug("Sending webhook - Title: %s, Description: %d chars, Color: #%06X", 
            title, (description != null ? description.length() : 0), color);
            
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            warning("Webhook URL is not configured");
            return;
        }

        try {
            // Verifica se a URL do webhook é válida
            if (!webhookUrl.startsWith(webhookUrlPrefix)) {
                // Esconde o id e o token do webhook no log
                warning("Invalid webhook URL format: %s", webhookUrl.replaceAll("webhooks/.*", "webhooks/REDACTED"));
                return;
            }

            // Cria o objeto do embed
            JsonObject embed = new JsonObject();
            embed.addProperty("title", title);
            embed.addProperty("description", description);
            embed.addProperty("color", color);
            embed.addProperty("timestamp", Instant.now().toString());

            // Cria o objeto principal do webhook
            JsonObject payload = new JsonObject();
            // Discord expects embeds as a JSON array, even for a single embed.
            payload.add("embeds", gson.toJsonTree(new JsonObject[]{embed}));
            // Both public overloads pass null, so "MineTro" is always the name used.
            payload.addProperty("username", username != null ? username : "MineTro");
            payload.addProperty("avatar_url", "https://i.imgur.com/example.png"); // URL do avatar

            // Converte para JSON
            String jsonPayload = payload.toString();
            
            // Log da requisição (mas esconde o token completo por segurança)
            String redactedPayload = jsonPayload.replaceAll("(\"token\" *: *\")[^\"]*", "$1REDACTED");
            redactedPayload = redactedPayload.replaceAll("webhooks/[^/]+/", "webhooks/REDACTED/");
            debug("Sending webhook payload (redacted): %s", redactedPayload);

            // Cria a requisição HTTP com User-Agent
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(webhookUrl))
                .timeout(Duration.ofSeconds(15))  // Timeout de 15s para a requisição
                .header("Content-Type", "application/json")
                .header("User-Agent", "MineTro/1.0")
                .POST(HttpRequest.BodyPublishers.ofString(jsonPayload, StandardCharsets.UTF_8))
                .build();

            // Envia a requisição de forma assíncrona
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    int statusCode = response.statusCode();
                    String responseBody = response.body();

                    // Log de rate limit se presente nos headers
                    if (statusCode == 429) {
                        response.headers().map().forEach((k, v) -> 
                            debug("Rate limit header: %s = %s", k, String.join(", ", v)));
                    }

                    if (statusCode >= 200 && statusCode < 300) {
                        if (statusCode != 204) { // 204 No Content é esperado sem ?wait=true
                            debug("Webhook sent successfully with status %d. Response: %s", 
                                statusCode, responseBody);
                        } else {
                            debug("Webhook sent successfully with status 204 (No Content)");
                        }
                    } else {
                        if (statusCode == 429) {
                            // getAsLong truncates fractional seconds, so 1.5 becomes 1. The value
                            // defaults to 5 when absent.
                            JsonObject json = gson.fromJson(responseBody, JsonObject.class);
                            long retryAfter = json.has("retry_after") ? json.get("retry_after").getAsLong() : 5;
                            warning("Rate limited. Retrying after %d seconds", retryAfter);
                        } else {
                            warning("Webhook error %d: %s", statusCode, responseBody);
                        }
                    }
                })
                .exceptionally(e -> {
                    warning("Failed to send webhook: %s", e.getMessage());
                    return null;
                });
        } catch (Exception e) {
            warning("Error in sendWebhook: %s", e.getMessage());
        }
    }
}
