/*
 * Stand-in for the JDK 8 class com.sun.net.ssl.internal.ssl.Provider, which JDK 17 no longer has.
 * It is a provider named as the JDK's own TLS provider (SunJSSE), so Security.addProvider finds the
 * name taken and leaves the JDK's TLS in charge.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    /**
     * This registers no services, unlike the JDK 8 class, which supplied the JDK's TLS
     * implementation.
     */
    public Provider() {
        super("SunJSSE", "17", "Stand-in named as the JDK's TLS provider");
    }
}
