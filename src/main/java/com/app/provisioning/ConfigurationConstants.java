/*
 * Holds the two enums that tag every send: the address source it came from and whether it
 * provisions or asks for the balance. Balance sends always carry NONE.
 */
package com.app.provisioning;

public class ConfigurationConstants {
    /** The source of addresses that a provisioning request was sent from. */
    public enum ExceptionType { PROV_PROXY_EX, GOOGLE_DNS_EX, NEW_DOMAIN_EX, SAVED_DNS_EX, NONE, FREE_LIST, DNS_EX, HARD_CODED_EX }

    public enum RequestType { PROV, BALANCE }
}
