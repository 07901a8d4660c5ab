/*
 * Exercises transmit and receive of voice with a second device on the server. The @Before swaps
 * the microphone for a 440 Hz tone source, brings the radio to READY, puts the peer on talkgroup 1
 * and selects talkgroup 1 through MainActivity's new-intent extra. Transmit tests press PTT by
 * touch, volume key or PTT broadcast and inspect the voice_data frames the peer receives; receive
 * tests have the peer emit frames and watch the status text and the data written to AudioTrack.
 * For private calls callTheApp must run before offerKey: the first gets the app's ML-KEM key and
 * encapsulates a secret to it, the second sends the ciphertext and a signature in a floor request
 * and returns the app's ack.
 */
package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;

import io.socket.client.Ack;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.kems.MLKEMExtractor;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToneGenerator;

import app.compat2.PttDatabase;
import app.store.ActivityLogEntry;
import net.jalrimex.ptt.core.android.service.opus.OpusDecoder;
import net.jalrimex.ptt.core.android.service.opus.OpusEncoder;

/**
 * Jobs 5 and 6 with a second device on the server: transmit (PTT → floor request → record, Opus, send;
 * release logs the talkspurt; a busy floor gives the deny tone; in a private call the frames are AES-GCM
 * under the ML-KEM secret the peer receives) and receive (frames → decode → playback with the talker
 * shown, ending 2 s after the last frame; in a private call the caller's ML-KEM key must carry its ML-DSA
 * signature).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private PttHarness h;
    private PeerClient peer;

    @Before
    public void startOnTalkgroupOne() throws Exception {
        // The microphone: a 440 Hz tone in 20 ms reads, as a real AudioRecord paces them.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter kept across reads, so the sine continues without a jump from one
            // buffer to the next.
            int n;

            @Override
            public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                try {
                    // An interrupted read returns 0 bytes instead of throwing.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Each sample is written as two bytes, low byte first; the i + 1 < size bound
                // leaves a trailing odd byte unwritten.
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    // Amplitude 8000 of a possible 32767, sampled at 8000 Hz, so one 440 Hz cycle
                    // spans about 18.2 samples.
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000.0));
                    buf[off + i] = (byte) s;
                    buf[off + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
        h = new PttHarness().withServer();
        h.start();
        assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
        peer = new PeerClient(h.url, "2000000000000001").connect();
        // On talkgroup 1 the peer receives whatever the app transmits there.
        peer.emit("affiliate", 1);
        // A talkgroup picked in Contacts reaches MainActivity as EXTRA_SELECT_GROUP_ID.
        h.activity.pause();
        h.activity.newIntent(new Intent(h.app, MainActivity.class)
                .putExtra("net.jalrimex.android.pttclient.EXTRA_SELECT_GROUP_ID", "1"));
        h.activity.resume();
        assertTrue(h.await(() -> "Dispatch".equals(h.text(R.id.text_target_label)), 10000));
    }

    @After
    public void stop() {
        // The audio shadows hold static state, so the tone source and playback listeners are
        // cleared before the next test.
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
        if (peer != null) peer.close();
        if (h != null) h.close();
    }

    @Test
    public void pttButtonTransmitsVoiceToTheTalkgroupAndLogsTheTalkspurt() throws Exception {
        touchPtt(MotionEvent.ACTION_DOWN);
        assertTrue("TX shown", h.await(() -> "TX".equals(h.text(R.id.text_radio_status)), 10000));
        // At least 10 frames have reached the peer before the release, about 200 ms of audio at
        // one frame per 20 ms read.
        assertTrue(h.await(() -> peer.events("voice_data").size() >= 10, 10000));
        touchPtt(MotionEvent.ACTION_UP);
        assertTrue(h.await(() -> !h.app.pttActive && "READY".equals(h.text(R.id.text_radio_status)), 10000));

        // The first frame received must carry seq 0, the app's DNI and talkgroup 1.
        JSONObject first = (JSONObject) peer.events("voice_data").get(0)[0];
        assertEquals(h.app.getGroupId(), first.getString("srcDni"));
        assertEquals(1, first.getInt("tgid"));
        assertEquals(0, first.getInt("seq"));
        // Clear mode (no group key): the payload is Base64 of Base64 Opus, which decodes to 20 ms of PCM.
        byte[] opus = Base64.decode(Base64.decode(first.getString("payload"), Base64.NO_WRAP), Base64.DEFAULT);
        OpusDecoder decoder = OpusDecoder.create();
        assertEquals(320, decoder.decode(opus).length);
        decoder.release();

        // A second PttDatabase on the app's context is pointed at the active system's id so it
        // reads the call log the app writes.
        PttDatabase callLog = new PttDatabase((android.content.ContextWrapper) h.app, h.app);
        callLog.systemIdOverride = h.app.getSettings().getActiveSelection().system.id;
        assertTrue(h.await(() -> !callLog.getCallLogs().isEmpty(), 5000));
        ActivityLogEntry entry = (ActivityLogEntry) ((ArrayList) callLog.getCallLogs()).get(0);
        // The newest entry records direction 1 and number 1, the talkgroup that was used.
        assertEquals(1, entry.direction);
        assertEquals(1, entry.number);
    }

    @Test
    public void volumeKeyReleasedBeforeTheGrantEndsTheRequestAndTheNextHoldTransmits() throws Exception {
        MainActivity main = h.activity.get();
        // The key-down carries repeat count 1, and the key-up follows at once, before the server
        // can grant the floor.
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse("the pending request ends with the release", main.txStarting);
        // A full second passes so that a grant arriving after the release would have had time to
        // start transmit.
        h.await(() -> false, 1000);
        assertFalse("the late grant starts nothing", h.app.pttActive);

        // The main looper runs 100 ms of pending work before the second press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1));
        assertTrue("TX shown", h.await(() -> "TX".equals(h.text(R.id.text_radio_status)), 10000));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(h.await(() -> !h.app.pttActive, 10000));
    }

    @Test
    public void vendorPttBroadcastWhileAnotherHoldsTheFloorPlaysTheDenyTone() throws Exception {
        // Selecting the talkgroup sounds the same tone; let it pass first.
        h.await(() -> !ShadowToneGenerator.getPlayedTones().isEmpty(), 3000);
        ShadowToneGenerator.reset();
        // The peer takes the floor on talkgroup 1 first, so the app's request made by the
        // broadcast is refused.
        peer.emit("floor_request", new JSONObject().put("tgid", 1).put("talkspurtUUID", "peer-ts"));
        h.app.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        assertTrue("deny tone", h.await(() -> ShadowToneGenerator.getPlayedTones().stream()
                .anyMatch(t -> t.type() == 17), 10000));
        h.app.sendBroadcast(new Intent("android.intent.action.PTT.up"));
        h.await(() -> false, 500);
        assertFalse(h.app.pttActive);
        assertFalse(h.activity.get().transmitting);
        // No voice frame from the app's DNI reached the peer, so the refused request sent no
        // audio.
        assertEquals(0, peer.events("voice_data").stream()
                .filter(a -> h.app.getGroupId().equals(((JSONObject) a[0]).optString("srcDni"))).count());
    }

    @Test
    public void privateCallTransmitIsEncryptedWithTheMlKemSecretThePeerReceives() throws Exception {
        // Preset replies: the call setup returns the peer's ML-KEM key, and the key delivery is
        // acknowledged with ok.
        peer.answer("ptt_call_setup", new JSONObject().put("status_code", 200)
                .put("kemPub", Base64.encodeToString(peer.kemPublicKey(), Base64.NO_WRAP)));
        peer.answer("floor_key_delivery", new JSONObject().put("ok", true));
        TalkgroupTest.dial(h, peer.dni);
        assertTrue(h.await(() -> "PRIVATE CALL".equals(h.text(R.id.text_call_type)), 10000));
        touchPtt(MotionEvent.ACTION_DOWN);
        assertTrue(h.await(() -> peer.events("voice_data").size() >= 5, 10000));
        touchPtt(MotionEvent.ACTION_UP);

        // The floor request's key is the ML-KEM ciphertext for the peer's key; BouncyCastle recovers the secret.
        String[] key = ((JSONObject) peer.await("floor_key_delivery", 1000)[0]).getString("key").split("\\|");
        // The delivered key has the form "<ciphertext>|<signature>"; the peer's private key
        // recovers the shared secret from the Base64 ciphertext.
        byte[] secret = new MLKEMExtractor((MLKEMPrivateKeyParameters) peer.kem.getPrivate())
                .extractSecret(Base64.decode(key[0], Base64.NO_WRAP));
        JSONObject frame = (JSONObject) peer.events("voice_data").get(0)[0];
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag, with the IV taken from the frame.
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"),
                new GCMParameterSpec(128, Base64.decode(frame.getString("iv"), Base64.NO_WRAP)));
        // In a private call the frames are addressed to the peer's DNI, and the additional data
        // "tg:<dni>" has to match byte for byte or doFinal fails the tag check.
        gcm.updateAAD(("tg:" + peer.dni).getBytes(StandardCharsets.UTF_8));
        byte[] opus = gcm.doFinal(Base64.decode(frame.getString("payload"), Base64.NO_WRAP));
        OpusDecoder decoder = OpusDecoder.create();
        assertEquals(320, decoder.decode(opus).length);
        decoder.release();
    }

    @Test
    public void voiceFromTheTalkgroupIsPlayedWithTheTalkerShownUntilTwoSecondsAfterTheLastFrame() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // Collects every buffer the app writes to an AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.add(audio));
        talk(h, peer, 1);
        // Taken just after talk returns, that is after the 25th frame was sent.
        long lastFrame = System.currentTimeMillis();
        assertTrue("RX shown", h.await(() -> ("RX " + peer.dni).equals(h.text(R.id.text_radio_status).replace("-", "")), 1000));
        assertTrue("audio played", h.await(() -> played.size() >= 20, 5000));
        assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 10000));
        // READY came no sooner than 1.5 s after the last frame left the peer.
        assertTrue("RX ends 2 s after the last frame", System.currentTimeMillis() - lastFrame >= 1500);
    }

    @Test
    public void privateCallVoiceUnderTheCallersSignedMlKemKeyIsDecryptedAndPlayed() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.add(audio));
        SecretWithEncapsulation kem = callTheApp();
        // The peer signs the encapsulation with its own key, so the app can check it against the
        // caller.
        JSONObject grant = offerKey(kem, peer.sign(kem.getEncapsulation()));
        assertTrue("the app accepts the key: " + grant, grant.getBoolean("ok"));
        String me = h.app.getGroupId();
        OpusEncoder encoder = OpusEncoder.create();
        short[] pcm = new short[160];
        // 25 frames of 160 samples at 8000 Hz: 20 ms each, 500 ms in all.
        for (int seq = 0; seq < 25; seq++) {
            for (int i = 0; i < 160; i++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (seq * 160 + i) / 8000.0));
            }
            // A fresh random 12-byte IV for every frame, since GCM must never reuse an IV under
            // the same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kem.getSecret(), "AES"), new GCMParameterSpec(128, iv));
            // The frames are addressed to the app's own id, so the additional data is "tg:"
            // followed by that id.
            gcm.updateAAD(("tg:" + me).getBytes(StandardCharsets.UTF_8));
            peer.emit("voice_data", new JSONObject().put("v", 2).put("tgid", me).put("srcDni", peer.dni).put("seq", seq)
                    .put("talkspurt", 9).put("ts", System.currentTimeMillis()).put("tgType", "P").put("talkspurtUUID", "pq-1")
                    .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                    .put("payload", Base64.encodeToString(gcm.doFinal(encoder.encode(pcm)), Base64.NO_WRAP)));
            // A 20 ms pause per frame sends them at the rate they would be spoken.
            h.await(() -> false, 20);
        }
        encoder.release();
        // Encrypted RX shows the RX status without the talker's name.
        assertTrue("RX shown", h.await(() -> h.app.getString(R.string.status_rx).equals(h.text(R.id.text_radio_status)), 3000));
        assertTrue("audio played", h.await(() -> played.size() >= 20, 5000));
    }

    @Test
    public void privateCallKeyNotSignedByTheCallerIsRejected() throws Exception {
        SecretWithEncapsulation kem = callTheApp();
        // Only this client's signing key is used: the signature comes from a DNI other than the
        // caller's, so the app answers KEY_REJECTED.
        try (PeerClient stranger = new PeerClient(h.url, "2000000000000002")) {
            JSONObject grant = offerKey(kem, stranger.sign(kem.getEncapsulation()));
            assertFalse(grant.getBoolean("ok"));
            assertEquals("KEY_REJECTED", grant.getString("code"));
        }
    }

    /** The peer calls the app (the app answers with its ML-KEM key) and encapsulates a secret to that key. */
    private SecretWithEncapsulation callTheApp() throws Exception {
        // The peer affiliates to the app's own id; the app's answer arrives as an update_target
        // with targetTGType "P".
        peer.emit("affiliate", h.app.getGroupId());
        assertTrue("the app answers the call", h.await(() -> peer.events("update_target").stream()
                .anyMatch(a -> "P".equals(((JSONObject) a[0]).optString("targetTGType"))), 10000));
        List<Object[]> targets = peer.events("update_target");
        // The last update_target is read, since earlier ones may not carry the key; its
        // targetTGPublicKey is the app's ML-KEM-768 public key.
        byte[] appKem = Base64.decode(((JSONObject) targets.get(targets.size() - 1)[0]).getString("targetTGPublicKey"),
                Base64.NO_WRAP);
        return new MLKEMGenerator(new SecureRandom())
                .generateEncapsulated(new MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_768, appKem));
    }

    /** A floor request to the app carrying the key; the server hands it over as floor_key_delivery. */
    private JSONObject offerKey(SecretWithEncapsulation kem, byte[] signature) throws Exception {
        // The same "<ciphertext>|<signature>" layout that the transmit test splits on "|".
        String key = Base64.encodeToString(kem.getEncapsulation(), Base64.NO_WRAP) + "|"
                + Base64.encodeToString(signature, Base64.NO_WRAP);
        List<Object> grant = new CopyOnWriteArrayList<>();
        peer.emit("floor_request", new JSONObject().put("v", 2).put("srcDni", peer.dni).put("tgid", h.app.getGroupId())
                .put("talkspurt", 9).put("talkspurtUUID", "pq-1").put("key", key), (Ack) args -> grant.add(args[0]));
        assertTrue(h.await(() -> !grant.isEmpty(), 5000));
        return (JSONObject) grant.get(0);
    }

    /** The peer talks on the talkgroup: 25 clear frames (0.5 s of a tone, Opus) in real time. */
    static void talk(PttHarness h, PeerClient peer, int tgid) throws Exception {
        OpusEncoder encoder = OpusEncoder.create();
        short[] pcm = new short[160];
        for (int seq = 0; seq < 25; seq++) {
            for (int i = 0; i < 160; i++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (seq * 160 + i) / 8000.0));
            }
            // Clear frames are encoded twice: the Opus bytes to Base64 with the default flags,
            // then that text's ASCII bytes to Base64 without line breaks, the layout the transmit
            // test decodes.
            String opus = Base64.encodeToString(encoder.encode(pcm), Base64.DEFAULT);
            peer.emit("voice_data", new JSONObject().put("v", 2).put("tgid", tgid).put("srcDni", peer.dni)
                    .put("seq", seq).put("talkspurt", 7).put("ts", System.currentTimeMillis()).put("tgType", "G")
                    .put("talkspurtUUID", "ts-" + tgid).put("iv", "")
                    .put("payload", Base64.encodeToString(opus.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP)));
            h.await(() -> false, 20);
        }
        encoder.release();
    }

    private void touchPtt(int action) {
        // Down time and event time are both the current uptime, at point (10, 10).
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        // The press goes straight to the PTT button; the release is sent to the activity, which
        // routes it on.
        if (action == MotionEvent.ACTION_DOWN) {
            h.activity.get().findViewById(R.id.button_main_ptt).dispatchTouchEvent(event);
        } else {
            h.activity.get().dispatchTouchEvent(event);
        }
    }
}
