package com.mineTro.minetro.libs.jda.internal.requests;

import com.mineTro.minetro.libs.jda.api.exceptions.ErrorResponseException;
import com.mineTro.minetro.libs.jda.api.requests.Request;
import com.mineTro.minetro.libs.jda.api.requests.Response;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides an extension point when running into errors with API requests.<br>
 */
@FunctionalInterface
public interface ErrorMapper
{
    /**
     * Creates or alters a {@link Throwable} to be set as the failure of the request.
     *
     * @param  response
     *         The API response that produced the received error response
     * @param  request
     *         The request that responded with the received error response
     * @param  receivedError
     *         The received error from {@code response}
     *
     * @return Resulting {@link Throwable}, or {@code null}
     */
    @Nullable
    Throwable apply(@Nonnull Response response, @Nonnull Request<?> request, @Nonnull ErrorResponseException receivedError);
}
