/*
 * Holds one pending account link: a player's UUID, the verification code issued to them, and an
 * absolute expiry time in epoch milliseconds. isExpired checks that time against the current
 * clock. Equality and hashing use all three fields, so two links for the same player and code with
 * different expiry times are not equal.
 */
package com.mineTro.minetro.features.account;

import java.util.Objects;
import java.util.UUID;

/**
 * Represents a pending account link
 */
public class PendingLink {
    private final UUID minecraftUuid;
    private final String code;
    private final long expiryTime;

    public PendingLink(UUID minecraftUuid, String code, long expiryTime) {
        this.minecraftUuid = Objects.requireNonNull(minecraftUuid, "Minecraft UUID cannot be null");
        this.code = Objects.requireNonNull(code, "Code cannot be null");
        // The expiry time is not validated, so a value already in the past gives a link that is
        // expired from the start.
        this.expiryTime = expiryTime;
    }

    public UUID getMinecraftUuid() {
        return minecraftUuid;
    }

    public String getCode() {
        return code;
    }

    public boolean isExpired() {
        // The comparison is strictly greater, so at exactly expiryTime the link still counts as
        // valid.
        return System.currentTimeMillis() > expiryTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PendingLink that = (PendingLink) o;
        return expiryTime == that.expiryTime &&
                minecraftUuid.equals(that.minecraftUuid) &&
                code.equals(that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(minecraftUuid, code, expiryTime);
    }

    @Override
    public String toString() {
        return "PendingLink{" +
                "minecraftUuid=" + minecraftUuid +
                ", code='" + code + '\'' +
                ", expiryTime=" + expiryTime +
                '}';
    }
}
