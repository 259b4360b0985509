/*
 * Every createSocket variant builds its socket from the JVM's default SSLSocketFactory and passes
 * it through withHostVerification. That method turns on HTTPS endpoint identification, so the TLS
 * handshake fails when the certificate does not match the host.
 */
package com.dalverix.proxy.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets from the JVM's default SSL context, with the connection timeout applied and the
 * server's host name checked against its certificate (commons-httpclient 3's own factory checks
 * only the certificate chain).
 */
public class CustomHttpsSocketFactory implements SecureProtocolSocketFactory {

    private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return withHostVerification(factory.createSocket(host, port, localAddress, localPort));
    }

    /**
     * Creates an unconnected socket first, so it can be bound to the requested local address and
     * then connected with the connection timeout from params. A timeout of 0 makes Socket.connect
     * wait without limit.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
        Socket socket = factory.createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        return withHostVerification(socket);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return withHostVerification(factory.createSocket(host, port));
    }

    /**
     * Layers TLS over an already connected socket, such as one tunnelled through a proxy. The host
     * given here is the one checked against the certificate.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return withHostVerification(factory.createSocket(socket, host, port, autoClose));
    }

    private static Socket withHostVerification(Socket socket) {
        // The cast holds because sockets from an SSLSocketFactory are SSLSockets.
        SSLSocket sslSocket = (SSLSocket) socket;
        SSLParameters parameters = sslSocket.getSSLParameters();
        // The handshake starts on the first I/O or on an explicit handshake, so parameters set
        // here still apply to it.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(parameters);
        return sslSocket;
    }
}
