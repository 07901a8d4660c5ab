package net.jalrimex.android.pttclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.MLDSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.MLKEMKeyPairGenerator;
import org.bouncycastle.crypto.params.MLDSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.MLDSAParameters;
import org.bouncycastle.crypto.params.MLDSAPublicKeyParameters;
import org.bouncycastle.crypto.params.MLKEMKeyGenerationParameters;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters;
import org.bouncycastle.crypto.signers.MLDSASigner;
import org.json.JSONObject;

/**
 * A second device on the server stand-in: logs in with its own DNI and ML-DSA-65 / ML-KEM-768 keys
 * (server_challenge, client_proof, authentication as README "Server stand-in" describes), emits events and
 * records every event it receives.
 *
 * <pre>
 * try (PeerClient peer = new PeerClient(h.url, "2000000000000001").connect()) {
 *     peer.emit("affiliate", "1", "G", "");
 *     h.await(() -> peer.has("voice_data"), 10000);
 *     Object[] frame = peer.await("voice_data", 10000);
 * }
 * </pre>
 */
public final class PeerClient implements AutoCloseable {
    public final String dni;
    public final AsymmetricCipherKeyPair dsa;
    public final AsymmetricCipherKeyPair kem;
    public final Socket socket;
    private final Map<String, List<Object[]>> received = new ConcurrentHashMap<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    public PeerClient(String url, String dni) throws Exception {
        this.dni = dni;
        MLDSAKeyPairGenerator dsaGen = new MLDSAKeyPairGenerator();
        dsaGen.init(new MLDSAKeyGenerationParameters(new SecureRandom(), MLDSAParameters.ml_dsa_65));
        dsa = dsaGen.generateKeyPair();
        MLKEMKeyPairGenerator kemGen = new MLKEMKeyPairGenerator();
        kemGen.init(new MLKEMKeyGenerationParameters(new SecureRandom(), MLKEMParameters.ml_kem_768));
        kem = kemGen.generateKeyPair();
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.reconnection = false;
        socket = IO.socket(url, options);
        socket.onAnyIncoming(args -> {
            String event = String.valueOf(args[0]);
            Object[] rest = Arrays.copyOfRange(args, 1, args.length);
            if (rest.length > 0 && rest[rest.length - 1] instanceof Ack) {
                Ack ack = (Ack) rest[rest.length - 1];
                rest = Arrays.copyOf(rest, rest.length - 1);
                Object[] reply = answers.get(event);
                if (reply != null) ack.call(reply);
            }
            received.computeIfAbsent(event, e -> new ArrayList<>()).add(rest);
        });
        socket.once("server_challenge", args -> {
            try {
                socket.emit("client_proof", new JSONObject().put("sig", sign(socket.id())));
                socket.emit("authentication", new JSONObject().put("dni", dni)
                        .put("dsaPub", Base64.getEncoder().encodeToString(dsaPublicKey()))
                        .put("kemPub", Base64.getEncoder().encodeToString(kemPublicKey()))
                        .put("sig", sign(dni + "|" + socket.id())).put("v", "pq1"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Connects and logs in; returns once the server sent "ready". */
    public PeerClient connect() throws Exception {
        socket.connect();
        if (await("ready", 15000) == null) {
            throw new IllegalStateException("peer " + dni + " not logged in: " + received.keySet());
        }
        return this;
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    /** The reply this peer gives from now on to each event of that name that asks for an ack. */
    public void answer(String event, Object... reply) {
        answers.put(event, reply);
    }

    /** Whether the event has been received. */
    public boolean has(String event) {
        return received.containsKey(event);
    }

    /** The arguments of each time the event was received, oldest first. */
    public List<Object[]> events(String event) {
        List<Object[]> list = received.get(event);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Waits for the event (the first time it was received) and returns its arguments, or null when the
     * time is up. Called on the main thread of a Robolectric test, it runs the main looper meanwhile.
     */
    public Object[] await(String event, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!has(event) && System.currentTimeMillis() < end) {
            if (Looper.getMainLooper().isCurrentThread()) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return has(event) ? received.get(event).get(0) : null;
    }

    public byte[] dsaPublicKey() {
        return ((MLDSAPublicKeyParameters) dsa.getPublic()).getEncoded();
    }

    public byte[] kemPublicKey() {
        return ((MLKEMPublicKeyParameters) kem.getPublic()).getEncoded();
    }

    /** Base64 ML-DSA-65 signature (empty context) over SHA-256 of the UTF-8 text, as the server checks. */
    public String sign(String text) throws Exception {
        return Base64.getEncoder().encodeToString(
                sign(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** ML-DSA-65 signature (empty context) over the bytes. */
    public byte[] sign(byte[] message) throws Exception {
        MLDSASigner signer = new MLDSASigner();
        signer.init(true, dsa.getPrivate());
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    @Override
    public void close() {
        socket.close();
    }
}
