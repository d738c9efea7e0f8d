package com.tencent.tmassistantbase.network;

/**
 * The carriers' WAP gateways that requests on a WAP APN must go through.
 */
class ProxyConfig {
    static final String CMWAP_HOST = "10.0.0.172";
    static final String CTWAP_HOST = "10.0.0.200";
    static final int PROXY_PORT = 80;
}
