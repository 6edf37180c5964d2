package com.mineTro.minetro.features.account;

import java.util.UUID;

/**
 * Represents a linked account
 */
public record LinkedAccount(
        UUID minecraftUuid,
        long linkedAt) {
}
