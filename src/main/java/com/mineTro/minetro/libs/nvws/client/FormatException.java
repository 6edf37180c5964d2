/*
 * Package-private checked exception that carries a message and no cause.
 */
package com.mineTro.minetro.libs.nvws.client;

class FormatException extends Exception
{
    private static final long serialVersionUID = 1L;


    public FormatException(String message)
    {
        super(message);
    }
}
