/*
 * Builds and parses a binary voice-packet format, and wraps a key into a tagged envelope.
 * buildPacket runs a series of readiness checks. It then writes a 42-byte big-endian fixed header,
 * the kc bytes, the ciphertext and a tag-length-value option block built with appendField.
 * parseHeader reads that same layout back and decodes the options. wrapKey seals a key with
 * AES-GCM and puts a 16-byte block, the MAGIC bytes and a version pair in front of it; that prefix
 * is what isValidHeader looks for. Every method is static and no mutable state is shared.
 */
package app.voice.crypto;



import app.compat.CompatUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import org.json.JSONObject;

public abstract class PacketCodec {
    // "PTTU"
    public static final byte[] MAGIC = {0x50, 0x54, 0x54, 0x55};

    /**
     * Appends one option as a tag byte, a two-byte big-endian length and the value. A null, empty
     * or over-65535-byte value returns the block unchanged; otherwise, for example, tag 4 with one
     * value byte grows the block by 4 bytes.
     */
    public static byte[] appendField(int tag, byte[] extBlock, byte[] valueBytes) {
        if (valueBytes == null || valueBytes.length == 0 || valueBytes.length > 0xFFFF) return extBlock;
        ByteBuffer b = ByteBuffer.allocate(extBlock.length + 3 + valueBytes.length).order(ByteOrder.BIG_ENDIAN);
        b.put(extBlock);
        b.put((byte) (tag & 0xFF));
        b.putShort((short) (valueBytes.length & 0xFFFF));
        b.put(valueBytes);
        return b.array();
    }

    /**
     * Keeps only ASCII digits and folds them left to right, so "12-3a4" gives 1234. Null or empty
     * input gives 0, and more than 18 digits can overflow the long.
     */
    public static long parseDigits(String s) {
        if (s == null || s.length() == 0) return 0L;
        long v = 0L;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') v = v * 10 + (c - '0');
        }
        return v;
    }

    /**
     * Needs at least 52 bytes, then checks offsets 16 to 21 for MAGIC followed by 0x01 0x00, which
     * are the bytes wrapKey writes after its 16-byte leading block.
     */
    public static boolean isValidHeader(byte[] data) {
        if (data.length < 52) return false;
        return data[16] == MAGIC[0] && data[17] == MAGIC[1]
                && data[18] == MAGIC[2] && data[19] == MAGIC[3]
                && data[20] == 0x01 && data[21] == 0x00;
    }

    public static ParsedHeader parseHeader(byte[] data) {
        // 44 is the 42-byte fixed header plus the two-byte option length that must follow it.
        if (data.length < 44) return null;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

        int version = b.get() & 0xFF;
        int packetType = b.get() & 0xFF;
        b.get(); // flags
        int reserved = b.get() & 0xFF;

        if (version != 0x01) return null;
        if (reserved != 0x00) return null;
        if (packetType != 0x01 && packetType != 0x03) return null;

        long keyIdNumeric = b.getLong();
        String keyId = null;
        // The key id is rendered in decimal and left-padded with zeros to 16 characters, so 1234
        // becomes 0000000000001234; text longer than 16 characters rejects the packet.
        String rawKeyId = Long.toString(keyIdNumeric);
        if (rawKeyId.length() <= 16) {
            StringBuilder padded = new StringBuilder(16);
            for (int i = rawKeyId.length(); i < 16; i++) padded.append('0');
            keyId = padded.append(rawKeyId).toString();
        }
        if (keyId == null) return null;

        int keyGen = b.getInt();
        b.getLong(); // epoch
        int seq = b.getInt();
        long sentAtMs = b.getLong();
        int aadLen = b.getShort() & 0xFFFF;
        int ivLen = b.get() & 0xFF;
        int mode = b.get() & 0xFF;
        int ctLen = b.getShort() & 0xFFFF;

        // Caps the declared lengths, then requires room for the header, AAD, IV, ciphertext and
        // option length; p mirrors the buffer position, starting right after the 42-byte header.
        if (aadLen > 1024 || ctLen > 1200 || ivLen > 32) return null;
        if (data.length < 42 + aadLen + ivLen + ctLen + 2) return null;

        int p = 42;
        byte[] aad = new byte[aadLen];
        b.get(aad);
        p += aadLen;

        byte[] iv = new byte[ivLen];
        b.get(iv);
        p += ivLen;

        byte[] ciphertext = new byte[ctLen];
        b.get(ciphertext);
        p += ctLen;

        int optLen = b.getShort() & 0xFFFF;
        p += 2;
        // The option block must end exactly at the end of data, so trailing or missing bytes
        // reject the packet.
        if (data.length != p + optLen) return null;

        byte[] optBlock = new byte[optLen];
        if (optLen > 0) b.get(optBlock);

        String talkspurtUuid = null, fromDni = null, toDni = null, key = null, tgType = "G";
        if (optLen > 0) {
            int o = 0;
            // Walks tag-length-value entries. A truncated value stops the walk, unknown tags are
            // skipped and a repeated tag overwrites the earlier value. Tag 4 keeps only its first
            // byte as a character, and tgType stays G when that tag is absent.
            while (o + 3 <= optLen) {
                int tag = optBlock[o] & 0xFF; o++;
                int vlen = ((optBlock[o] & 0xFF) << 8) | (optBlock[o+1] & 0xFF); o += 2;
                if (o + vlen > optLen) break;
                byte[] valRaw = new byte[vlen];
                System.arraycopy(optBlock, o, valRaw, 0, vlen); o += vlen;
                if (tag == 0x01)      talkspurtUuid = new String(valRaw, StandardCharsets.UTF_8);
                else if (tag == 0x02) fromDni = new String(valRaw, StandardCharsets.UTF_8);
                else if (tag == 0x03) toDni = new String(valRaw, StandardCharsets.UTF_8);
                else if (tag == 0x04  && vlen >= 1) tgType = String.valueOf((char)(valRaw[0] & 0xFF));
                else if (tag == 0x05) key = new String(valRaw, StandardCharsets.UTF_8);
            }
        }

        return new ParsedHeader(packetType, keyId, keyGen, seq, sentAtMs, mode,
                iv, ciphertext, talkspurtUuid, fromDni, toDni, key, tgType);
    }

    public static PacketPlan buildPacket(
            int seq,
            String talkspurtUuid,
            String myDniForHeader,
            boolean udpReadyRaw,
            boolean udpVoiceSocketMissing,
            boolean udpReady,
            String udpVoicePathNote,
            String ustToken,
            String ustNote,
            JSONObject payload,
            Object gid,
            byte[] kc,
            byte[] ciphertext) {

        // Checks run in this order and the first failure returns early through PacketPlan.d. From
        // the UDP socket check onward the second argument is true; before it, false.
        if (talkspurtUuid == null || talkspurtUuid.length() == 0) {
            return PacketPlan.d("no_mUdpTxTalkspurtUuid yet talkspurtUUID_in_env=" + payload.optString("talkspurtUUID", "").length(), false, null);
        }

        if (myDniForHeader == null || myDniForHeader.length() != 16) {
            return PacketPlan.d("bad_myDni len=" + (myDniForHeader != null ? myDniForHeader.length() : -1), false, null);
        }

        if (!udpReadyRaw)
            return PacketPlan.d(null, false, null);

        if (udpVoiceSocketMissing || !udpReady) {
            String notMsg = "[UDP-GATE] path was marked available but UDP not ready; clearing flag seq=" + seq
                    + " " + (udpVoiceSocketMissing ? "mUdpVoiceSocket_null" : udpVoicePathNote);
            return PacketPlan.d(null, true, notMsg);
        }

        if (ustToken == null)
            return PacketPlan.d("getCurrentUstIfValid_null " + (ustNote != null ? ustNote : ""), true, null);

        if (ciphertext == null)
            return PacketPlan.d("payload_b64_null", true, null);

        String tgType = payload.optString("tgType", "G");
        String key = payload.optString("key", null);
        // A 16-character id holds at most 16 digits, so the numeric key id cannot overflow; any
        // non-digit characters are dropped.
        long keyIdNumeric = parseDigits(myDniForHeader);
        // A String gid gives -1, a Number gives its int value (7 gives 7), and anything else, null
        // included, gives -1.
        int keyGen = (gid instanceof String) ? -1 : (gid instanceof Number ? ((Number) gid).intValue() : -1);

        byte[] talkspurtBytes = talkspurtUuid.getBytes(StandardCharsets.UTF_8);
        long epoch = 0L;
        // Packs up to the first eight UTF-8 bytes of the talkspurt id big-endian, so the first
        // byte lands highest and shorter ids give smaller values.
        for (int i = 0; i < Math.min(8, talkspurtBytes.length); i++) {
            epoch = (epoch << 8) | (talkspurtBytes[i] & 0xFFL);
        }
        long sentAtMs = System.currentTimeMillis();

        byte packetFlags = 0;
        // Bit 0x01 marks a non-empty kc; bit 0x02 marks any gid that is not a String, null
        // included.
        if (kc != null && kc.length > 0) packetFlags |= 0x01;
        if (!(gid instanceof String)) packetFlags |= 0x02;

        byte[] optBlock = new byte[0];
        if (tgType != null && tgType.length() > 0) {
            // Only the low 8 bits of the first tgType character are written.
            optBlock = appendField(0x04, optBlock, new byte[]{(byte) tgType.charAt(0)});
        }
        if (key != null && key.length() > 0) {
            optBlock = appendField(0x05, optBlock, key.getBytes(StandardCharsets.UTF_8));
        }

        byte[] aad = new byte[0];
        if (optBlock == null) optBlock = new byte[0];
        if (kc == null) kc = new byte[0];

        // The size follows the parseHeader layout: 42 fixed bytes, then AAD (always empty here),
        // kc in the IV slot, ciphertext, the two-byte option length and the options. A 12-byte kc,
        // a 100-byte ciphertext and the 4-byte tgType option give 160.
        int totalLen = 42 + aad.length + kc.length + ciphertext.length + 2 + optBlock.length;
        ByteBuffer buf = ByteBuffer.allocate(totalLen).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0x01);
        buf.put((byte) 0x01);
        buf.put((byte) packetFlags);
        buf.put((byte) 0x00);
        buf.putLong(keyIdNumeric);
        buf.putInt(keyGen);
        buf.putLong(epoch);
        buf.putInt(seq);
        buf.putLong(sentAtMs);
        buf.putShort((short) (aad.length & 0xFFFF));
        // The kc length takes one byte and the ciphertext length two, matching what parseHeader
        // reads as ivLen and ctLen; the mode byte between them is always 1.
        buf.put((byte) (kc.length & 0xFF));
        buf.put((byte) 1);
        buf.putShort((short) (ciphertext.length & 0xFFFF));
        buf.put(aad);
        buf.put(kc);
        buf.put(ciphertext);
        buf.putShort((short) (optBlock.length & 0xFFFF));
        if (optBlock.length > 0) buf.put(optBlock);

        return new PacketPlan(true, buf.array(), null, false, null);
    }

    public static byte[] wrapKey(byte[] ckToWrap, byte[] rmk, byte[] publicInfoRaw)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Requires a non-null key, a 16-byte rmk and a 32-byte publicInfoRaw, otherwise throws
        // IllegalArgumentException.
        if (ckToWrap == null || rmk == null || rmk.length != 16 || publicInfoRaw == null || publicInfoRaw.length != 32)
            throw new IllegalArgumentException("ske wrap: bad args");

        // A fresh random 12-byte IV is made on each call and stored in the output so the receiver
        // can decrypt.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);

        // The AAD is the same six bytes written at offsets 16 to 21, binding the ciphertext to
        // that prefix.
        byte[] aad = new byte[6];
        System.arraycopy(MAGIC, 0, aad, 0, 4);
        aad[4] = 0x01;
        aad[5] = 0x00;

        byte[] ciphertext = CompatUtils.aesGcmEncrypt(CompatUtils.toAes256Key(publicInfoRaw), iv, aad, ckToWrap);
        // Layout: rmk at 0, MAGIC at 16, the version pair at 20, the IV at 22, a two-byte
        // big-endian ciphertext length at 34 and the ciphertext from 36. A 48-byte ciphertext
        // gives 0x00 0x30 and 84 bytes in total.
        byte[] wrapped = new byte[16 + 4 + 2 + 12 + 2 + ciphertext.length];
        System.arraycopy(rmk, 0, wrapped, 0, 16);
        System.arraycopy(MAGIC, 0, wrapped, 16, 4);
        wrapped[20] = 0x01;
        wrapped[21] = 0x00;
        System.arraycopy(iv, 0, wrapped, 22, 12);
        wrapped[34] = (byte)((ciphertext.length >> 8) & 0xFF);
        wrapped[35] = (byte)(ciphertext.length & 0xFF);
        System.arraycopy(ciphertext, 0, wrapped, 36, ciphertext.length);
        return wrapped;
    }
}
