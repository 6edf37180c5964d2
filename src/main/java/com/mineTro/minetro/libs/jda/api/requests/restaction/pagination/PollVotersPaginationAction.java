package com.mineTro.minetro.libs.jda.api.requests.restaction.pagination;

import com.mineTro.minetro.libs.jda.api.entities.User;

/**
 * A {@link PaginationAction} implementation for retrieving users who voted for an answer of a poll.
 */
public interface PollVotersPaginationAction extends PaginationAction<User, PollVotersPaginationAction> {
}
