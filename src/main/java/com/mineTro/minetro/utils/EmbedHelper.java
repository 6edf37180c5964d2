package com.mineTro.minetro.utils;

import com.mineTro.minetro.libs.jda.api.EmbedBuilder;

import java.awt.Color;
import java.time.Instant;
import java.util.Map;

import org.bukkit.entity.Player;

public class EmbedHelper {

    private EmbedHelper() {}

    /**
     * Each type fixes the embed's sidebar colour; the other three are RGB triples.
     */
    public enum EmbedType {
        INFO(Color.BLUE),
        SUCCESS(new Color(46, 204, 113)), // Verde
        WARNING(new Color(241, 196, 15)), // Amarelo/Laranja
        ERROR(new Color(231, 76, 60));    // Vermelho

        private final Color color;
        EmbedType(Color color) {
            this.color = color;
        }
        public Color getColor() {
            return color;
        }
    }

    /**
     * Cria um EmbedBuilder padronizado.
     * @param type Tipo de embed (info, success, warning, error)
     * @param title Título do embed
     * @param description Descrição do embed
     * @param player Jogador usado como autor do embed (pode ser null)
     * @param footer Rodapé opcional (pode ser null)
     * @param fields Mapa de campos a serem adicionados (pode ser null ou vazio)
     * @param inlineFields Se os campos devem ser exibidos em linha (true) ou não (false)
     * @return EmbedBuilder configurado
     */
    public static EmbedBuilder embed(EmbedType type, String title, String description, Player player, String footer, Map<String, String> fields, boolean inlineFields) {
        EmbedBuilder builder = new EmbedBuilder()
                .setTitle(title)
                .setDescription(description)
                .setTimestamp(Instant.now())
                .setColor(type.getColor());

        if (player != null) {
            // The author icon is built from the player's UUID, and the author has no link.
            builder.setAuthor(player.getName(), null, "https://crafatar.com/avatars/" + player.getUniqueId());
        }

        // An empty footer is skipped just like null.
        if (footer != null && !footer.isEmpty()) {
            builder.setFooter(footer, null);
        }

        if (fields != null && !fields.isEmpty()) {
            // Fields appear in the map's iteration order, so pass a LinkedHashMap to control
            // ordering. All fields share the same inline flag.
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                builder.addField(entry.getKey(), entry.getValue(), inlineFields);
            }
        }

        return builder;
    }

    /**
     * Utilitário genérico para criar embed diretamente.
     * Ex: EmbedHelper.embed(EmbedType.INFO, "Teste", "Descrição")
     */
    public static EmbedBuilder embed(EmbedType type, String title, String description) {
        // Shorthand with no author, footer or fields, and non-inline layout.
        return embed(type, title, description, null, null, null, false);
    }
}
