package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

// The server stand-in (stubs/server, after `npm ci` there) with the client's own socket.io-client 2.1.1:
// the websocket connects, server_challenge is signed over this socket's id by a certificate under the CA
// file the server serves, and an authentication whose ML-DSA signature does not verify is refused.
public class ServerStandInTest {
    @Test
    public void connectsAndVerifiesServerChallenge() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder("node", "server.js", "--port", String.valueOf(port))
                .directory(new File("stubs/server")).redirectErrorStream(true).start();
        Socket socket = null;
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            for (String line = out.readLine(); !line.contains("listening"); line = out.readLine()) { }
            String url = "http://127.0.0.1:" + port;
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            options.reconnection = false;
            socket = IO.socket(url, options);
            BlockingQueue<Object> events = new ArrayBlockingQueue<>(8);
            socket.on("server_challenge", args -> events.add(args[0]));
            socket.on("unauthorized", args -> events.add("unauthorized"));
            socket.connect();
            JSONObject challenge = (JSONObject) events.poll(10, TimeUnit.SECONDS);

            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate root;
            try (InputStream in = new URL(url + "/system-root-ca.crt").openStream()) {
                root = (X509Certificate) factory.generateCertificate(in);
            }
            X509Certificate cert = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(challenge.getString("cert").getBytes(StandardCharsets.US_ASCII)));
            cert.verify(root.getPublicKey());
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(cert);
            verifier.update(socket.id().getBytes(StandardCharsets.UTF_8));
            assertTrue(verifier.verify(Base64.getDecoder().decode(challenge.getString("sig"))));

            String wrongSig = Base64.getEncoder().encodeToString(new byte[3309]);
            socket.emit("client_proof", new JSONObject().put("sig", wrongSig));
            socket.emit("authentication", new JSONObject().put("dni", "1234567890123456")
                    .put("dsaPub", Base64.getEncoder().encodeToString(new byte[1952]))
                    .put("kemPub", Base64.getEncoder().encodeToString(new byte[1184]))
                    .put("sig", wrongSig).put("v", "pq1"));
            Object next = events.poll(10, TimeUnit.SECONDS);
            while (next instanceof JSONObject) {
                next = events.poll(10, TimeUnit.SECONDS);
            }
            assertEquals("unauthorized", next);
        } finally {
            if (socket != null) {
                socket.close();
            }
            server.destroy();
        }
    }
}
