// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A simulated player: no game client exists here, so what reaches the player is printed with the
 * player's name and kept in {@link #getReceived()}.
 */
public class Player extends OfflinePlayer implements CommandSender {
    private final InetSocketAddress address;
    private final Set<String> scoreboardTags = ConcurrentHashMap.newKeySet();
    private final Map<String, MetadataValue> metadata = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, PotionEffect> potionEffects = new HashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Spigot spigot = new Spigot();
    private volatile boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(UUID uniqueId, String name, InetSocketAddress address) {
        super(uniqueId, name);
        this.address = address;
    }

    /** The chat extras of a Spigot player. */
    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            show(position.name().toLowerCase(), TextComponent.toLegacyText(components));
        }
    }

    private void show(String kind, String text) {
        received.add(kind + ": " + text);
        System.out.println("[" + getName() + "] " + kind + ": " + text);
    }

    /** Everything shown to this player, oldest first, each as "kind: text". */
    public List<String> getReceived() {
        return received;
    }

    @Override
    public void sendMessage(String message) {
        show("message", message);
    }

    /**
     * The fade times are ignored; only the text is recorded.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title", title + " | " + subtitle);
    }

    public Spigot spigot() {
        return spigot;
    }

    /** Disconnects the player with the message; the server fires PlayerQuitEvent. As on Paper, only the main thread may kick. */
    public void kickPlayer(String message) {
        if (!Bukkit.getServer().isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous player kick!");
        }
        if (online) {
            show("kicked", message);
            Bukkit.getServer().disconnect(this);
        }
    }

    public void setOffline() {
        online = false;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().hasPermission(this, permission);
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    /**
     * A fixed spot is returned, unlike Paper, which gives the player's current position in its
     * world.
     */
    public Location getLocation() {
        return new Location(0, 64, 0);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound", sound.name());
    }

    public Set<String> getScoreboardTags() {
        return Collections.unmodifiableSet(scoreboardTags);
    }

    public boolean addScoreboardTag(String tag) {
        return scoreboardTags.add(tag);
    }

    public boolean removeScoreboardTag(String tag) {
        return scoreboardTags.remove(tag);
    }

    public void setMetadata(String key, MetadataValue value) {
        metadata.put(key, value);
    }

    public List<MetadataValue> getMetadata(String key) {
        return metadata.containsKey(key) ? List.of(metadata.get(key)) : new ArrayList<>();
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    /**
     * The owning plugin is ignored, so any plugin removes the key's value; Bukkit removes only the
     * value that plugin set.
     */
    public void removeMetadata(String key, Plugin owningPlugin) {
        metadata.remove(key);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * Does nothing in this stub, unlike Paper, which sets the player's invulnerability.
     */
    public void setInvulnerable(boolean invulnerable) {
    }

    /**
     * Ignored here; Paper lets the player fly when true.
     */
    public void setAllowFlight(boolean flight) {
    }

    /**
     * Ignored here; Paper starts or stops the player's flight.
     */
    public void setFlying(boolean value) {
    }

    public boolean addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.type(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    /** The stub server awards every criterion of an advancement at once. */
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return new AdvancementProgress(advancement, advancement.getCriteria());
    }
}
