package com.mineTro.minetro.features.account;

/**
 * Actions that can be logged for account linking
 */
public enum LinkAction {
    /**
     * Constant names are stored and shown through name(), so renaming one changes logged values.
     */
    COMMAND_STATUS,
    COMMAND_CLEAR,
    COMMAND_DELETE,
    LINK_ATTEMPT,
    LINK_SUCCESS,
    LINK_FAILED,
    LOGIN_VERIFIED,
    UNLINK,
    CLEAR_ALL
}
