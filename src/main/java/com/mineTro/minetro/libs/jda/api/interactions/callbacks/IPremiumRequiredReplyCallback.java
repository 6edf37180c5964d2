package com.mineTro.minetro.libs.jda.api.interactions.callbacks;

import com.mineTro.minetro.libs.jda.api.requests.restaction.interactions.PremiumRequiredCallbackAction;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

/**
 * Represents an interaction that allows replying with the
 * {@link com.mineTro.minetro.libs.jda.api.interactions.InteractionCallbackType#PREMIUM_REQUIRED PREMIUM_REQUIRED} callback.
 */
public interface IPremiumRequiredReplyCallback extends IDeferrableCallback
{
    /**
     * Replies with the {@link com.mineTro.minetro.libs.jda.api.interactions.InteractionCallbackType#PREMIUM_REQUIRED}
     * callback which shows the upsell for premium features to the user.
     *
     * @return {@link com.mineTro.minetro.libs.jda.api.requests.restaction.interactions.PremiumRequiredCallbackAction PremiumRequiredCallbackAction}
     */
    @Nonnull
    @CheckReturnValue
    PremiumRequiredCallbackAction replyWithPremiumRequired();
}
