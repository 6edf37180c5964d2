package com.mineTro.minetro.libs.jda.api.events.entitlement;

import com.mineTro.minetro.libs.jda.api.JDA;
import com.mineTro.minetro.libs.jda.api.entities.Entitlement;

import javax.annotation.Nonnull;

/**
 * Indicates that an application monetization entitlement was created
 */
public class EntitlementCreateEvent extends GenericEntitlementEvent
{
    /**
     * Creates a new EntitlementCreateEvent object.
     *
     * @param api
     *        The {@link JDA JDA} instance
     * @param responseNumber
     *        The response number
     * @param entitlement
     *        The entitlement that was created
     */
    public EntitlementCreateEvent(@Nonnull JDA api, long responseNumber, @Nonnull Entitlement entitlement)
    {
        // All entitlement state lives in GenericEntitlementEvent. This subclass only marks the
        // create case so listeners can tell it apart.
        super(api, responseNumber, entitlement);
    }
}
