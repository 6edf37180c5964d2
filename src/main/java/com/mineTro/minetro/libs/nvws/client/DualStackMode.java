/*
 * Three choices of IP address family: both, IPv4 only, or IPv6 only.
 */
package com.mineTro.minetro.libs.nvws.client;

public enum DualStackMode
{
    BOTH,
    IPV4_ONLY,
    IPV6_ONLY,
}
