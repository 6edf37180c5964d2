/*
 * Combines a Void interaction callback with fluent chaining whose setters return this same action
 * type.
 */
package com.mineTro.minetro.libs.jda.api.requests.restaction.interactions;

import com.mineTro.minetro.libs.jda.api.requests.FluentRestAction;

public interface PremiumRequiredCallbackAction extends InteractionCallbackAction<Void>, FluentRestAction<Void, PremiumRequiredCallbackAction> {
}
