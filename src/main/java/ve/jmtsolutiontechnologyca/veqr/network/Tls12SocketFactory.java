/*
 * Wraps the platform's default TLS socket factory and limits every socket it creates to the
 * TLSv1.1 and TLSv1.2 protocols. HttpClient installs it on its HTTPS connections. Each
 * createSocket overload delegates and then passes the result through enableTls12, while the
 * cipher-suite queries are forwarded unchanged.
 */
package ve.jmtsolutiontechnologyca.veqr.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory extends SSLSocketFactory {
  private  SSLSocketFactory delegate;

  /**
   * With null arguments, init uses the default key managers, trust managers and random source. Its
   * checked exceptions surface in HttpClient.post, whose catch records them.
   */
  public  Tls12SocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, null, null);
      delegate = context.getSocketFactory();
  }

  /**
   * A null or non-SSL socket is returned unchanged; an SSLSocket gets its enabled protocols
   * replaced before any handshake.
   */
  private Socket enableTls12(Socket socket) {
      if (socket != null && (socket instanceof SSLSocket)) {
          ((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
      }
      return socket;
  }

  @Override
  public Socket createSocket() throws IOException {
      // Even an unconnected socket is restricted here, before it connects.
      return enableTls12(delegate.createSocket());
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
      return enableTls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
          throws IOException {
      return enableTls12(delegate.createSocket(host, port, localAddress, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
      return enableTls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort)
          throws IOException {
      return enableTls12(delegate.createSocket(host, port, localAddress, localPort));
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
          throws IOException {
      // Layers TLS over the already connected socket s; autoClose decides whether closing the
      // result also closes s.
      return enableTls12(delegate.createSocket(s, host, port, autoClose));
  }

  @Override
  public String[] getDefaultCipherSuites() {
      return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
      return delegate.getSupportedCipherSuites();
  }
}
