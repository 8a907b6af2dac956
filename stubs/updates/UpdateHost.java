// Stand-in for the update server at updates.example: an HTTPS server on port 443 of this machine
// that serves one installer under /downloads/.
package updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class UpdateHost implements AutoCloseable {
    private final HttpsServer server;

    /** Serves body at path (under /downloads/) with the key of javax.net.ssl.keyStore; other paths get 404. */
    public UpdateHost(String path, byte[] body) throws IOException, NoSuchAlgorithmException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/downloads/", exchange -> {
            if (exchange.getRequestURI().getPath().equals(path)) {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
