/*
 * opus_jni: the JNI glue of OpusEncoder and OpusDecoder
 * (net.jalrimex.ptt.core.android.service.opus) over libopus.
 */
#include <jni.h>
#include <stdint.h>
#include <opus.h>

#define MAX_PACKET 4000

JNIEXPORT jlong JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusEncoder_nativeCreate(JNIEnv *env, jclass cls,
        jint sampleRate, jint channels, jint application) {
    int err = OPUS_OK;
    OpusEncoder *enc = opus_encoder_create(sampleRate, channels, application, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) enc : 0;
}

JNIEXPORT jbyteArray JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusEncoder_nativeEncode(JNIEnv *env, jclass cls,
        jlong handle, jshortArray pcm, jint offset, jint frameSize) {
    OpusEncoder *enc = (OpusEncoder *) (intptr_t) handle;
    if (enc == NULL) {
        return NULL;
    }
    unsigned char packet[MAX_PACKET];
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    opus_int32 n = opus_encode(enc, samples + offset, frameSize, packet, sizeof packet);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    if (n < 0) {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out != NULL) {
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) packet);
    }
    return out;
}

JNIEXPORT void JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusEncoder_nativeRelease(JNIEnv *env, jclass cls,
        jlong handle) {
    if (handle != 0) {
        opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
    }
}

JNIEXPORT void JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusEncoder_nativeSetDtx(JNIEnv *env, jclass cls,
        jlong handle, jboolean dtx) {
    if (handle != 0) {
        opus_encoder_ctl((OpusEncoder *) (intptr_t) handle, OPUS_SET_DTX(dtx ? 1 : 0));
    }
}

JNIEXPORT jlong JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusDecoder_nativeCreate(JNIEnv *env, jclass cls,
        jint sampleRate, jint channels) {
    int err = OPUS_OK;
    OpusDecoder *dec = opus_decoder_create(sampleRate, channels, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) dec : 0;
}

JNIEXPORT jint JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusDecoder_nativeDecode(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint dataOffset, jint dataLen, jshortArray pcm, jint pcmOffset,
        jint maxSamples, jboolean fec) {
    OpusDecoder *dec = (OpusDecoder *) (intptr_t) handle;
    if (dec == NULL) {
        return OPUS_BAD_ARG;
    }
    jbyte *bytes = data != NULL ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    int n = opus_decode(dec, bytes != NULL ? (const unsigned char *) bytes + dataOffset : NULL,
            dataLen, samples + pcmOffset, maxSamples, fec ? 1 : 0);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, 0);
    if (bytes != NULL) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    return n;
}

JNIEXPORT void JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusDecoder_nativeRelease(JNIEnv *env, jclass cls,
        jlong handle) {
    if (handle != 0) {
        opus_decoder_destroy((OpusDecoder *) (intptr_t) handle);
    }
}
