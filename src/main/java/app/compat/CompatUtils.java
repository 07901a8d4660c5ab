/*
 * Static helpers in three groups: Android compatibility shims for drawables, text views, popups,
 * edge effects and key dispatch; vector path-data parsing and copying; and the crypto used to seal
 * and open direct messages. Most UI helpers call the platform method when Build.VERSION.SDK_INT is
 * high enough and otherwise fall back to a support interface or to reflection. Each reflected
 * Method or Field is cached in a static field next to a looked-up flag, so the lookup is tried
 * once per process. Message encryption derives an AES key from a random password and salt with
 * PBKDF2 and seals the body with AES-GCM bound to "dm:domain:sender". The key material is then
 * wrapped either with RSA-OAEP plus an RSA signature or with an ML-KEM-768 shared secret plus an
 * ML-DSA-65 signature. The matching decrypt methods return null when a signature or tag check
 * fails; device key pairs are read from or generated into files or the AndroidKeyStore.
 */
package app.compat;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.PathParser;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.TintAwareDrawable;
import androidx.core.graphics.drawable.WrappedDrawable;
import androidx.core.text.PrecomputedTextCompat;
import androidx.core.view.KeyEventDispatcher;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.core.widget.TintableCompoundButton;

import view.scroll.AutoSizeCompat;

import dilithium.DilithiumParams;
import dilithium.DilithiumPolyVector;
import dilithium.DilithiumPrivateKeyParams;
import dilithium.DilithiumRounding;
import dilithium.DilithiumSigner;
import dilithium.DilithiumSignerImpl;
import dilithium.DilithiumVerifyParams;
import dilithium.ValueMatrixHelper;

import app.util2.AppUtils;
import app.data.Shake256Xof;
import D2.KeccakSponge;

import kyber.KyberEngine;
import kyber.KyberParamSet;
import kyber.KyberParameters;
import kyber.KyberPolyVector;
import kyber.KyberPrivateKeyParams;


import keyinfo.PqDeviceKeys;
import keyinfo.PqKeyCodec;
import kyber.KyberSymmetric;

import kem.KemSharedSecret;

import org.json.JSONException;
import org.json.JSONObject;

import params.SignerRandomParams;

import task.BackgroundTask;

import util.ByteArrayUtils;

import app.dialog.MultiTypeHolder;

import poly.DilithiumPoly;

import symmetric.DilithiumSymmetric;

import app.data.EncryptedPayload;

import host.TaskHost;

import lookup.CountLookup;


import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.InsetDrawable;
import android.icu.text.DecimalFormatSymbols;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.security.KeyPairGeneratorSpec;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EdgeEffect;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public abstract class CompatUtils {
    /**
     * Reflection caches shared by the compat methods below: each Method or Field holds the result
     * of one lookup, and its companion boolean is set after the first attempt whether or not that
     * attempt found anything, so a missing member is never searched for again. The fields are
     * plain statics with no locking.
     */
    public static Method sSetLayoutDirectionMethod;
    public static boolean sSetLayoutDirectionLookedUp;
    public static Method sGetLayoutDirectionMethod;
    public static boolean sGetLayoutDirectionLookedUp;
    public static boolean sHandleFunctionKeyLookedUp;
    public static Method sOnMenuKeyEventMethod;
    public static boolean sOnKeyListenerLookedUp;
    public static Field sOnKeyListenerField;
    public static Field sLayoutInflaterFactory2Field;
    public static boolean sCheckedField;
    public static Field sCachedField;
    public static boolean sCachedFieldLookedUp;
    public static Method sSetWindowLayoutTypeMethod;
    public static boolean sSetWindowLayoutTypeLookedUp;
    public static Field sOverlapAnchorField;
    public static boolean sOverlapAnchorFieldLookedUp;

    /**
     * From API 21 the Drawable tint methods are called directly; below that only a
     * TintAwareDrawable can take a tint, and any other drawable is left untouched with no error.
     * The tint-list and tint-mode helpers below follow the same split.
     */
    public static void setDrawableTint(Drawable drawable, int tint) {
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.setTint(tint);
        } else if (drawable instanceof TintAwareDrawable) {
            ((TintAwareDrawable) drawable).setTint(tint);
        }
    }

    public static void setDrawableTintList(Drawable drawable, ColorStateList colorStateList) {
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.setTintList(colorStateList);
        } else if (drawable instanceof TintAwareDrawable) {
            ((TintAwareDrawable) drawable).setTintList(colorStateList);
        }
    }

    public static void setDrawableTintMode(Drawable drawable, PorterDuff.Mode mode) {
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.setTintMode(mode);
        } else if (drawable instanceof TintAwareDrawable) {
            ((TintAwareDrawable) drawable).setTintMode(mode);
        }
    }

    /**
     * Log tag used by the AES and PBKDF2 helpers in this class.
     */
    private static final String TAG = "AESEncryption";

    /**
     * Forces the inflater's private Factory2 field to the given callback through reflection.
     */
    public static void setLayoutInflaterFactory2(LayoutInflater inflater, LayoutInflater.Factory2 callback) {
        if (!sCheckedField) {
            try {
                Field declaredField = LayoutInflater.class.getDeclaredField("mFactory2");
                sLayoutInflaterFactory2Field = declaredField;
                declaredField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.e("LayoutInflaterCompatHC", "forceSetFactory2 Could not find field 'mFactory2' on class " + LayoutInflater.class.getName() + "; inflation may have unexpected results.", e);
            }
            // Set even when the field was not found, so later calls skip the lookup and return at
            // the null check below.
            sCheckedField = true;
        }
        Field field = sLayoutInflaterFactory2Field;
        // A null cached field means the earlier lookup failed; the inflater is then left
        // unchanged.
        if (field == null) {
            return;
        }
        try {
            field.set(inflater, callback);
        } catch (IllegalAccessException e) {
            StringBuilder sb = new StringBuilder("forceSetFactory2 could not set the Factory2 on LayoutInflater ");
            sb.append(inflater);
            sb.append("; inflation may have unexpected results.");
            Log.e("LayoutInflaterCompatHC", sb.toString(), e);
        }
    }

    /**
     * Returns the edge effect's current stretch distance on API 31 and later, as decided by
     * isAtLeastS, and 0 on older releases where no distance is tracked.
     */
    public static float getStsTracePrev(EdgeEffect edgeEffect) {
        if (isAtLeastS()) {
            return edgeEffect.getDistance();
        }
        return 0.0f;
    }

    /**
     * Dispatches a key event through the window's normal chain for an Activity or Dialog, or
     * through the view tree otherwise, and returns true once some stage consumes it. A null
     * delegate returns false before any dispatch is tried.
     */
    public static boolean handleKeyEvent(KeyEventDispatcher.Component keyEventCallbackDelegate, View view, Window.Callback callback, KeyEvent keyEvent) {
        if (keyEventCallbackDelegate == null) {
            return false;
        }
        // From API 28 the delegate's own superDispatchKeyEvent already runs the full chain, so the
        // manual steps below are needed only on older releases.
        if (Build.VERSION.SDK_INT >= 28) {
            return keyEventCallbackDelegate.superDispatchKeyEvent(keyEvent);
        }
        // Mirrors the Activity key path: note user interaction, let an action bar see the menu key
        // first, then the window, then the unhandled-key hook, then KeyEvent.dispatch back into
        // the activity.
        if (callback instanceof Activity) {
            Activity activity = (Activity) callback;
            activity.onUserInteraction();
            Window window = activity.getWindow();
            // Window.FEATURE_ACTION_BAR (8) must be present before the action bar is asked about
            // the menu key.
            if (window.hasFeature(8)) {
                ActionBar actionBar = activity.getActionBar();
                // Only KeyEvent.KEYCODE_MENU (82) is offered to the action bar; its onMenuKeyEvent
                // method is found by reflection on the action bar's runtime class.
                if (keyEvent.getKeyCode() == 82 && actionBar != null) {
                    if (!sHandleFunctionKeyLookedUp) {
                        try {
                            sOnMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                        } catch (NoSuchMethodException ignored) {
                        }
                        // The flag is set even when the method was not found, so the reflective
                        // search runs only once.
                        sHandleFunctionKeyLookedUp = true;
                    }
                    Method method = sOnMenuKeyEventMethod;
                    boolean handled = false;
                    if (method != null) {
                        try {
                            handled = ((Boolean) method.invoke(actionBar, keyEvent)).booleanValue();
                        } catch (IllegalAccessException | InvocationTargetException ignored) {
                        }
                    }
                    if (handled) {
                        return true;
                    }
                }
            }
            // When the window consumes the event, or the hierarchy pre-dispatch does, the method
            // falls through to return true.
            if (!window.superDispatchKeyEvent(keyEvent)) {
                View decorView = window.getDecorView();
                // dispatchBeforeHierarchy gives unhandled-key listeners a turn before
                // KeyEvent.dispatch hands the event to the activity's own key callbacks with the
                // decor view's dispatcher state.
                if (!KeyEventDispatcher.dispatchBeforeHierarchy(decorView, keyEvent)) {
                    return keyEvent.dispatch(activity, decorView != null ? decorView.getKeyDispatcherState() : null, activity);
                }
            }
            return true;
        }
        // The Dialog path is the same except that its private mOnKeyListener, read reflectively,
        // gets the first chance instead of an action bar.
        if (callback instanceof Dialog) {
            Dialog dialog = (Dialog) callback;
            // Looked up once; a missing field leaves sOnKeyListenerField null and the listener
            // step is skipped.
            if (!sOnKeyListenerLookedUp) {
                try {
                    Field declaredField = Dialog.class.getDeclaredField("mOnKeyListener");
                    sOnKeyListenerField = declaredField;
                    declaredField.setAccessible(true);
                } catch (NoSuchFieldException ignored) {
                }
                sOnKeyListenerLookedUp = true;
            }
            Field field = sOnKeyListenerField;
            DialogInterface.OnKeyListener onKeyListener = null;
            if (field != null) {
                try {
                    onKeyListener = (DialogInterface.OnKeyListener) field.get(dialog);
                } catch (IllegalAccessException ignored) {
                }
            }
            // A listener that returns true ends dispatch before the window sees the event.
            if (onKeyListener != null && onKeyListener.onKey(dialog, keyEvent.getKeyCode(), keyEvent)) {
                return true;
            }
            Window window = dialog.getWindow();
            if (!window.superDispatchKeyEvent(keyEvent)) {
                View decorView = window.getDecorView();
                if (!KeyEventDispatcher.dispatchBeforeHierarchy(decorView, keyEvent)) {
                    return keyEvent.dispatch(dialog, decorView != null ? decorView.getKeyDispatcherState() : null, dialog);
                }
            }
            return true;
        }
        // For any other callback, a non-null view first gets the pre-hierarchy dispatch, and only
        // when that declines does the delegate's superDispatchKeyEvent run.
        return view != null && KeyEventDispatcher.dispatchBeforeHierarchy(view, keyEvent)
                || keyEventCallbackDelegate.superDispatchKeyEvent(keyEvent);
    }

    /**
     * Both arrays must be non-null; arrays of different lengths return false at once.
     */
    public static boolean intArrayEquals(int[] first, int[] second) {
        if (first.length != second.length) {
            return false;
        }
        // Every element is compared so the running time does not depend on where a mismatch is.
        boolean equal = true;
        for (int index = first.length - 1; index >= 0; index--) {
            equal &= first[index] == second[index];
        }
        return equal;
    }

    /**
     * Reads a drawable's layout direction; below API 23 the hidden getLayoutDirection is called by
     * reflection, and 0 is returned when it cannot be.
     */
    public static int isWideUnit(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 23) {
            return drawable.getLayoutDirection();
        }
        if (!sGetLayoutDirectionLookedUp) {
            try {
                Method declaredMethod = Drawable.class.getDeclaredMethod("getLayoutDirection");
                sGetLayoutDirectionMethod = declaredMethod;
                declaredMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.i("DrawableCompat", "Failed to retrieve getLayoutDirection() method", e);
            }
            // Marks the lookup done even on failure, so a missing method is not searched for
            // again.
            sGetLayoutDirectionLookedUp = true;
        }
        Method method = sGetLayoutDirectionMethod;
        if (method != null) {
            try {
                return (Integer) method.invoke(drawable);
            } catch (Exception e) {
                Log.i("DrawableCompat", "Failed to invoke getLayoutDirection() via reflection", e);
                // A failed invocation clears the cached method while the looked-up flag stays
                // true, so every later call returns 0 without trying reflection again.
                sGetLayoutDirectionMethod = null;
                return 0;
            }
        }
        return 0;
    }

    /**
     * Sets the distance from the view's top to its first baseline; the value must not be negative.
     * Below API 28 this is done by changing the top padding.
     */
    public static void onNestedPreScroll(TextView view, int firstBaselineToTopHeight) {
        checkNonNegative(firstBaselineToTopHeight);
        if (Build.VERSION.SDK_INT >= 28) {
            view.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
            return;
        }
        Paint.FontMetricsInt fontMetricsInt = view.getPaint().getFontMetricsInt();
        // With font padding included the baseline sits fontMetrics.top below the edge, otherwise
        // ascent below it; both values are negative.
        int top = view.getIncludeFontPadding() ? fontMetricsInt.top : fontMetricsInt.ascent;
        // Padding is only added when the request exceeds the font's own extent. Example: request
        // 40, top of -30 gives top padding 40 + (-30) = 10; a request of 25 changes nothing.
        if (firstBaselineToTopHeight > Math.abs(top)) {
            view.setPadding(view.getPaddingLeft(), firstBaselineToTopHeight + top, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * From API 21 the pull is reported with the finger's displacement across the edge; older
     * releases only take the pull distance.
     */
    public static void onNestedPreScroll(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 21) {
            edgeEffect.onPull(deltaDistance, displacement);
        } else {
            edgeEffect.onPull(deltaDistance);
        }
    }

    /**
     * Sets a drawable's layout direction and returns whether the call went through; below API 23
     * the hidden setter is invoked by reflection. Once an invocation fails, the cached method is
     * cleared and every later call on those releases returns false.
     */
    public static boolean setDrawableLayoutDirection(Drawable drawable, int layoutDirection) {
        if (Build.VERSION.SDK_INT >= 23) {
            return drawable.setLayoutDirection(layoutDirection);
        }
        if (!sSetLayoutDirectionLookedUp) {
            try {
                Method declaredMethod = Drawable.class.getDeclaredMethod("setLayoutDirection", Integer.TYPE);
                sSetLayoutDirectionMethod = declaredMethod;
                declaredMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.i("DrawableCompat", "Failed to retrieve setLayoutDirection(int) method", e);
            }
            sSetLayoutDirectionLookedUp = true;
        }
        Method method = sSetLayoutDirectionMethod;
        if (method != null) {
            try {
                method.invoke(drawable, Integer.valueOf(layoutDirection));
                return true;
            } catch (Exception e) {
                Log.i("DrawableCompat", "Failed to invoke setLayoutDirection(int) via reflection", e);
                sSetLayoutDirectionMethod = null;
                return false;
            }
        }
        return false;
    }

    /**
     * Below API 23 the hidden setWindowLayoutType is invoked reflectively; a missing method or a
     * failed call is silently ignored and the popup keeps its current type.
     */
    public static void setWindowLayoutType(PopupWindow popupWindow, int layoutType) {
        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.setWindowLayoutType(layoutType);
            return;
        }
        if (!sSetWindowLayoutTypeLookedUp) {
            try {
                Method declaredMethod = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", Integer.TYPE);
                sSetWindowLayoutTypeMethod = declaredMethod;
                declaredMethod.setAccessible(true);
            } catch (Exception ignored) {
            }
            sSetWindowLayoutTypeLookedUp = true;
        }
        Method method = sSetWindowLayoutTypeMethod;
        if (method != null) {
            try {
                method.invoke(popupWindow, Integer.valueOf(layoutType));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Enables uniform auto-sizing between the two sizes with a step of 1 in TypedValue unit 2
     * (COMPLEX_UNIT_SP). Below API 27 only views implementing AutoSizeCompat are changed.
     */
    public static void setAutoSizeUniform(TextView textView, int minTextSize, int maxTextSize) {
        if (Build.VERSION.SDK_INT >= 27) {
            textView.setAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, 1, 2);
        } else if (textView instanceof AutoSizeCompat) {
            ((AutoSizeCompat) textView).setAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, 1, 2);
        }
    }

    /**
     * Empty hooks; the base class does nothing when a view is attached or the state is reset.
     */
    public void onAttachedView(View view) {
    }

    public void onReset() {
    }

    /**
     * Returns the callback as wrapped by TextViewCompat.wrapCustomSelectionActionModeCallback for
     * the given text view; the SDK level read first does not affect the result.
     */
    public static ActionMode.Callback unwrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        int sdk = Build.VERSION.SDK_INT;
        return TextViewCompat.wrapCustomSelectionActionModeCallback(textView, callback);
    }

    /**
     * Returns the callback that TextViewCompat.unwrapCustomSelectionActionModeCallback extracts
     * from a wrapper.
     */
    public static ActionMode.Callback getWrappedActionModeCallback(ActionMode.Callback callback) {
        return TextViewCompat.unwrapCustomSelectionActionModeCallback(callback);
    }

    /**
     * Returns the device's ML-DSA-65 and ML-KEM-768 key pair, reading it from the packed file
     * "pq_keys" in deviceDir when that file is readable. Otherwise four separate key files are
     * packed into it, or, when they are absent or the private signing key file has the exact
     * length 4032, a new pair is generated and written. Throws IOException when deviceDir cannot
     * be created.
     */
    public static PqDeviceKeys loadOrCreatePqKeys(File deviceDir) throws IOException {
        File packedFile      = new File(deviceDir, "pq_keys");
        File dsaPrivFile     = new File(deviceDir, "ptt_dsa_priv.key");
        File dsaPubFile      = new File(deviceDir, "ptt_dsa_pub.key");
        File kemPrivFile     = new File(deviceDir, "ptt_kem_priv.key");
        File kemPubFile      = new File(deviceDir, "ptt_kem_pub.key");

        PqDeviceKeys pqKeys;
        // The packed file takes precedence; when it is readable the four separate files are not
        // looked at.
        if (packedFile.canRead()) {
            pqKeys = AppUtils.readPqKeyPair(packedFile);
        } else {
            // Separate key files are packed into a single file on first access.
            boolean hasOldFiles = dsaPrivFile.canRead() && dsaPubFile.canRead()
                               && kemPrivFile.canRead() && kemPubFile.canRead();
            if (hasOldFiles) {
                // A private signing key file of exactly 4032 bytes causes all four files to be
                // deleted and the code to fall through to fresh generation below instead of
                // packing them.
                if (dsaPrivFile.length() == 4032L) {
                    dsaPrivFile.delete(); dsaPubFile.delete();
                    kemPrivFile.delete(); kemPubFile.delete();
                } else {
                    // The directory is checked again here because this branch returns early and
                    // never reaches the check before generation.
                    if (!deviceDir.exists() && !deviceDir.mkdirs()) {
                        throw new IOException("Cannot create directory: " + deviceDir);
                    }
                    byte[] packed = AppUtils.packBlobsWithLengths(
                        AppUtils.readPqKeyFile(dsaPrivFile),
                        AppUtils.readPqKeyFile(dsaPubFile),
                        AppUtils.readPqKeyFile(kemPrivFile),
                        AppUtils.readPqKeyFile(kemPubFile));
                    // The packed file is written before the separate files are deleted, and the
                    // result is then read back from the packed file so both branches return the
                    // same parsed form.
                    AppUtils.replaceFileWithBytes(packedFile, packed);
                    dsaPrivFile.delete(); dsaPubFile.delete();
                    kemPrivFile.delete(); kemPubFile.delete();
                    pqKeys = AppUtils.readPqKeyPair(packedFile);
                    Log.d("PttDevicePQKeys", "PQ device key pair ready (ML-DSA-65 + ML-KEM-768, software-backed)");
                    return pqKeys;
                }
            }
            // Reached when no separate files existed or when they were deleted above; either way a
            // fresh pair is generated.
            if (!deviceDir.exists() && !deviceDir.mkdirs()) {
                throw new IOException("Cannot create directory: " + deviceDir);
            }
            SecureRandom rng  = new SecureRandom();
            DilithiumParams dsaParams = DilithiumParams.DILITHIUM3;

            // Generate ML-DSA-65 key pair
            DilithiumSigner dsaSigner = new DilithiumSigner(3, rng);
            // The 32-byte seed is drawn from the signer's random source, which is the SecureRandom
            // passed to it.
            byte[] dsaSeed = new byte[32];
            dsaSigner.random.nextBytes(dsaSeed);
            byte[][] dsaKeys = dsaSigner.generateKeyPairData(dsaSeed);
            byte[] dsaRho   = dsaKeys[0];
            byte[] dsaT0    = dsaKeys[6];
            byte[] dsaRhoS  = ByteArrayUtils.copy(dsaRho);
            byte[] dsaT0S   = ByteArrayUtils.copy(dsaT0);

            DilithiumPrivateKeyParams dsaPriv = new DilithiumPrivateKeyParams(
                dsaParams, dsaKeys[0], dsaKeys[1], dsaKeys[2], dsaKeys[3],
                dsaKeys[4], dsaKeys[5], dsaKeys[6], dsaKeys[7]);

            // Generate ML-KEM-768 key pair
            KyberEngine kemSigner = new KyberEngine(3);
            // The KEM engine shares the same SecureRandom; the two 32-byte seeds d and z are drawn
            // from it one after the other.
            kemSigner.random = rng;
            byte[] kemSeedD = new byte[32], kemSeedZ = new byte[32];
            rng.nextBytes(kemSeedD);
            kemSigner.random.nextBytes(kemSeedZ);
            byte[][] kemKeys = kemSigner.generateKemKeyPair(kemSeedD, kemSeedZ);
            byte[] kemRho  = kemKeys[0];
            byte[] kemZ    = kemKeys[1];
            byte[] kemRhoS = ByteArrayUtils.copy(kemRho);
            byte[] kemZS   = ByteArrayUtils.copy(kemZ);

            KyberPrivateKeyParams kemPriv = new KyberPrivateKeyParams(
                kemKeys[2], kemKeys[3], kemKeys[4],
                kemKeys[0], kemKeys[1], kemKeys[5]);

            // Private keys are stored as encoded PrivateKeyInfo structures, while the public parts
            // are stored as raw concatenations of the copied arrays.
            byte[] dsaSk = PqKeyCodec.createPrivateKeyInfo(dsaPriv, null).getEncoded();
            byte[] dsaPk = ByteArrayUtils.concatenate(dsaRhoS, dsaT0S);
            byte[] kemSk = PqKeyCodec.createPrivateKeyInfo(kemPriv, null).getEncoded();
            byte[] kemPk = ByteArrayUtils.concatenate(kemRhoS, kemZS);

            // The four blobs are packed with their lengths in the order signing private, signing
            // public, KEM private, KEM public; the same order is used when old separate files are
            // packed.
            byte[] packed = AppUtils.packBlobsWithLengths(dsaSk, dsaPk, kemSk, kemPk);
            AppUtils.replaceFileWithBytes(packedFile, packed);

            // The fresh key objects are returned directly rather than re-read from the file just
            // written.
            pqKeys = new PqDeviceKeys(dsaPriv, dsaPk, kemPriv, kemPk);
        }
        Log.d("PttDevicePQKeys", "PQ device key pair ready (ML-DSA-65 + ML-KEM-768, software-backed)");
        return pqKeys;
    }

    /**
     * API 23 and later return the drawable as is; below that a drawable that already implements
     * TintAwareDrawable is returned unchanged and any other is wrapped by DrawableCompat.wrap.
     */
    public static Drawable wrapDrawableCompat(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 23) {
            return drawable;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            return (drawable instanceof TintAwareDrawable)
                ? drawable
                : DrawableCompat.wrap(drawable);
        }
        return (drawable instanceof TintAwareDrawable)
            ? drawable
            : DrawableCompat.wrap(drawable);
    }

    /**
     * Returns the RSA key pair kept as two files in deviceDir, generating a new 2048-bit pair and
     * writing both files when either one cannot be read.
     */
    public static KeyPair loadOrCreateSoftwareRsaKeys(File deviceDir)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        File privFile = new File(deviceDir, "ptt_software_private.key");
        File pubFile  = new File(deviceDir, "ptt_software_public.key");

        KeyPair rsaKeys;

        // Both files must be readable; if only one is, a new pair is generated and both files are
        // overwritten.
        if (privFile.canRead() && pubFile.canRead()) {
            byte[] privBytes = AppUtils.readKeyFile(privFile);
            byte[] pubBytes  = AppUtils.readKeyFile(pubFile);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey rsaPriv = kf.generatePrivate(
                new PKCS8EncodedKeySpec(privBytes));
            PublicKey rsaPub = kf.generatePublic(
                new X509EncodedKeySpec(pubBytes));
            rsaKeys = new KeyPair(rsaPub, rsaPriv);
        } else {
            if (!deviceDir.exists() && !deviceDir.mkdirs()) {
                throw new IOException("Cannot create directory: " + deviceDir);
            }

            // The generator uses the default RSA provider, and the files hold PKCS#8 and X.509
            // encodings, which is what the read branch parses.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            rsaKeys = kpg.generateKeyPair();

            AppUtils.writeBytesAtomically(privFile, rsaKeys.getPrivate().getEncoded());
            AppUtils.writeBytesAtomically(pubFile,  rsaKeys.getPublic().getEncoded());
        }
        Log.d("PttDeviceKeys", "Software PTT RSA key pair ready (API 19-22 path)");
        return rsaKeys;
    }

    /**
     * ML-KEM decapsulation written out step by step: decompress the ciphertext, recover the
     * 32-byte message with the secret vector, re-encrypt it, and return either the derived key or
     * the implicit-rejection key depending on whether the re-encryption matches.
     */
    public static byte[] kyberDecapsulate(KyberPrivateKeyParams kyberPrivateKeyParams, byte[] cipherText) {
        if (kyberPrivateKeyParams == null) {
            throw new NullPointerException("'privateKey' cannot be null");
        }
        KyberParameters kyberParameters = (KyberParameters) kyberPrivateKeyParams.parameters;
        // The engine is built from the key's own k, so the byte sizes read below follow the key's
        // parameter set.
        KyberEngine kyberEngine = new KyberEngine(kyberParameters.k);
        byte[] encodedKey = kyberPrivateKeyParams.getEncoded();
        // messageAndHash is m' followed by H(ek); keyAndCoins receives G(messageAndHash), the
        // candidate key followed by the re-encryption coins.
        byte[] messageAndHash = new byte[64];
        byte[] keyAndCoins = new byte[64];
        int encodedLength = encodedKey.length;
        // Everything after the IND-CPA secret part of the encoded key, which begins with the
        // encapsulation key that encrypt reads back.
        byte[] publicKey = ByteArrayUtils.copyOfRange(kyberEngine.indCpaSecretKeyBytes, encodedLength, encodedKey);
        KyberParamSet kyberParamSet = kyberEngine.indCpa;
        KyberEngine paramEngine = kyberParamSet.engine;
        KyberPolyVector polyVector = new KyberPolyVector(paramEngine, 1);
        KyberPolyVector polyVector2 = new KyberPolyVector(paramEngine, 1);
        short[] messagePoly = new short[256];
        KyberPolyVector polyVector3 = new KyberPolyVector(paramEngine, 0);
        // The first polyVecCompressedBytes of the ciphertext hold the compressed vector u; the
        // rest, taken below, hold the compressed polynomial v.
        int vecCompressedBytes = paramEngine.polyVecCompressedBytes;
        byte[] compressedVec = ByteArrayUtils.copyOfRange(0, vecCompressedBytes, cipherText);
        int count = polyVector.count;
        KyberPolyVector[] polyVectors = (KyberPolyVector[]) polyVector.elements;
        // 320 bytes per polynomial means 10 bits per coefficient (256 × 10 / 8); each 5-byte group
        // yields 4 coefficients.
        if (vecCompressedBytes == count * 320) {
            int pos = 0;
            for (int vec = 0; vec < count; vec++) {
                for (int group = 0; group < 64; group++) {
                    int b0 = compressedVec[pos] & 0xff;
                    int b1 = compressedVec[pos + 1] & 0xff;
                    int b2 = compressedVec[pos + 2] & 0xff;
                    int b3 = compressedVec[pos + 3] & 0xff;
                    short[] values = {(short) ((short) (b1 << 8) | b0), (short) ((short) (b2 << 6) | b1 >> 2),
                            (short) ((short) (b3 << 4) | b2 >> 4),
                            (short) ((short) ((compressedVec[pos + 4] & 0xff) << 2) | b3 >> 6)};
                    pos += 5;
                    for (int k = 0; k < 4; k++) {
                        KyberPolyVector poly = polyVectors[vec];
                        // Decompression rounds x·q / 2^10 to the nearest integer with q = 3329.
                        // Example: x = 512 gives (512·3329 + 512) >> 10 = 1704960 >> 10 = 1665.
                        short coefficient = (short) ((values[k] & 0x3ff) * 3329 + 512 >> 10);
                        ((short[]) poly.elements)[group * 4 + k] = coefficient;
                    }
                }
            }
        } else {
            // 352 bytes per polynomial means 11 bits per coefficient (256 × 11 / 8); each 11-byte
            // group yields 8 coefficients, and any other size throws.
            if (vecCompressedBytes != count * 352) {
                throw new RuntimeException("Kyber PolyVecCompressedBytes neither 320 * KyberK or 352 * KyberK!");
            }
            int pos = 0;
            for (int vec = 0; vec < count; vec++) {
                for (int group = 0; group < 32; group++) {
                    int b0 = compressedVec[pos] & 0xff;
                    int b1 = compressedVec[pos + 1] & 0xff;
                    int b2 = compressedVec[pos + 2] & 0xff;
                    int part2 = b2 >> 6 | (short) (compressedVec[pos + 3] & 0xff) << 2;
                    int b4 = compressedVec[pos + 4] & 0xff;
                    int b5 = compressedVec[pos + 5] & 0xff;
                    int b6 = compressedVec[pos + 6] & 0xff;
                    int part5 = b6 >> 7 | (short) (compressedVec[pos + 7] & 0xff) << 1;
                    int b8 = compressedVec[pos + 8] & 0xff;
                    int b9 = compressedVec[pos + 9] & 0xff;
                    short[] values = {(short) (b0 | (short) b1 << 8), (short) (b1 >> 3 | (short) b2 << 5),
                            (short) (part2 | (short) (b4 << 10)), (short) (b4 >> 1 | (short) b5 << 7),
                            (short) (b5 >> 4 | (short) b6 << 4), (short) (part5 | (short) (b8 << 9)),
                            (short) (b8 >> 2 | (short) b9 << 6),
                            (short) (b9 >> 5 | (short) (compressedVec[pos + 10] & 0xff) << 3)};
                    pos += 11;
                    for (int k = 0; k < 8; k++) {
                        KyberPolyVector poly = polyVectors[vec];
                        // Same rounding with 11 bits: x·3329 plus 1024, shifted right by 11.
                        short coefficient = (short) ((values[k] & 0x7ff) * 3329 + 1024 >> 11);
                        ((short[]) poly.elements)[group * 8 + k] = coefficient;
                    }
                }
            }
        }
        // The compressed v runs from the end of u to the end of the ciphertext, whatever its
        // length.
        byte[] compressedPoly = ByteArrayUtils.copyOfRange(vecCompressedBytes, cipherText.length, cipherText);
        int polyCompressedBytes = paramEngine.polyCompressedBytes;
        // 128 bytes means 4 bits per coefficient, two per byte, low nibble first. Example: nibble
        // 8 gives (8·3329 + 8) >> 4 = 1665.
        if (polyCompressedBytes == 128) {
            int pos = 0;
            for (int group = 0; group < 128; group++) {
                int index = group * 2;
                byte value = compressedPoly[pos];
                messagePoly[index] = (short) ((short) (value & 0xf) * 3329 + 8 >> 4);
                messagePoly[index + 1] = (short) ((short) ((value & 0xff) >> 4) * 3329 + 8 >> 4);
                pos++;
            }
        } else {
            // 160 bytes means 5 bits per coefficient, 8 coefficients from each 5-byte group; any
            // other size throws.
            if (polyCompressedBytes != 160) {
                throw new RuntimeException("PolyCompressedBytes is neither 128 or 160!");
            }
            int pos = 0;
            for (int group = 0; group < 32; group++) {
                int b0 = compressedPoly[pos] & 0xff;
                int b1 = compressedPoly[pos + 1] & 0xff;
                int b2 = compressedPoly[pos + 2] & 0xff;
                int b3 = compressedPoly[pos + 3] & 0xff;
                int b4 = compressedPoly[pos + 4] & 0xff;
                byte[] values = {(byte) b0, (byte) (b0 >> 5 | b1 << 3), (byte) (b1 >> 2), (byte) (b1 >> 7 | b2 << 1),
                        (byte) (b2 >> 4 | b3 << 4), (byte) (b3 >> 1), (byte) (b3 >> 6 | b4 << 2), (byte) (b4 >> 3)};
                pos += 5;
                for (int k = 0; k < 8; k++) {
                    messagePoly[group * 8 + k] = (short) ((values[k] & 0x1f) * 3329 + 16 >> 5);
                }
            }
        }
        // Decodes the secret vector s from the start of the encoded key, then moves u into the NTT
        // domain so the product s·u is a pointwise multiply-accumulate.
        polyVector2.decode(encodedKey);
        polyVector.ntt();
        KyberPolyVector.pointwiseAccMontgomery(polyVector3, polyVector2, polyVector, paramEngine);
        polyVector3.invNttToMont();
        // Computes v − s·u coefficient by coefficient, which leaves each coefficient near 0 for a
        // 0 bit and near q/2 for a 1 bit.
        for (int i = 0; i < 256; i++) {
            short value = messagePoly[i];
            short[] coefficients = (short[]) polyVector3.elements;
            coefficients[i] = (short) (value - coefficients[i]);
        }
        // Reduction and the conditional subtraction of q bring every coefficient into 0..q−1
        // before the bits are read.
        polyVector3.reduce();
        byte[] message = new byte[32];
        polyVector3.conditionalSubQ();
        for (int i = 0; i < 32; i++) {
            message[i] = 0;
            for (int bit = 0; bit < 8; bit++) {
                short value = ((short[]) polyVector3.elements)[i * 8 + bit];
                // The sign bit of (value − 2497) & (832 − value) is set only when 832 < value <
                // 2497, the band around q/2. Example: 1665 gives −832 & −833, both negative, so
                // bit 1; 0 gives −2497 & 832, so bit 0.
                message[i] = (byte) ((byte) ((value - 2497 & 832 - value) >>> 31 << bit) | message[i]);
            }
        }
        // Builds m' followed by the hash of the encapsulation key, which sits 64 bytes before the
        // end of the secret key.
        System.arraycopy(message, 0, messageAndHash, 0, 32);
        int secretKeyBytes = kyberEngine.secretKeyBytes;
        System.arraycopy(encodedKey, secretKeyBytes - 64, messageAndHash, 32, 32);
        KyberSymmetric symmetric = kyberEngine.symmetric;
        Shake256Xof hashG = (Shake256Xof) symmetric.hashG;
        // G(m' ‖ H(ek)) yields 64 bytes: the candidate shared key in the first half and the coins
        // for re-encryption in the second.
        hashG.update(0, 64, messageAndHash);
        hashG.doFinal(0, keyAndCoins);
        int cipherTextBytes = kyberEngine.cipherTextBytes;
        // The rejection input is z, the last 32 bytes of the secret key, followed by the whole
        // ciphertext.
        int rejectionLength = cipherTextBytes + 32;
        byte[] rejectionKey = new byte[rejectionLength];
        System.arraycopy(encodedKey, secretKeyBytes - 32, rejectionKey, 0, 32);
        System.arraycopy(cipherText, 0, rejectionKey, 32, cipherTextBytes);
        KeccakSponge kdf = symmetric.kdf;
        // The KDF output overwrites the rejection buffer in place; only its first 32 bytes are
        // used as the fallback key.
        kdf.update(0, rejectionLength, rejectionKey);
        kdf.doFinal(0, rejectionLength, rejectionKey);
        // Implicit rejection: a ciphertext that does not re-encrypt identically yields the pseudo-random key.
        if (!ByteArrayUtils.constantTimeAreEqual(cipherText, kyberParamSet.encrypt(publicKey, ByteArrayUtils.copyOfRange(0, 32, messageAndHash), ByteArrayUtils.copyOfRange(32, 64, keyAndCoins)))) {
            System.arraycopy(rejectionKey, 0, keyAndCoins, 0, 32);
        } else {
            System.arraycopy(keyAndCoins, 0, keyAndCoins, 0, 32);
        }
        // Returns the first sharedSecretBytes of keyAndCoins, which hold either the derived key or
        // the rejection key chosen above.
        return ByteArrayUtils.copyOfRange(0, kyberEngine.sharedSecretBytes, keyAndCoins);
    }

    /**
     * ML-KEM-768 encapsulation to a raw encapsulation key: validate the key, draw a fresh 32-byte
     * message, derive the key and coins with G, and encrypt. Returns the ciphertext and shared
     * secret together.
     */
    public static KemSharedSecret kyberEncapsulate(byte[] recipientPublicKey) {
        // The key is split into its last 32 bytes and the rest, then rejoined in the same order,
        // so publicKey holds the same bytes as recipientPublicKey.
        byte[] encodedT = ByteArrayUtils.copyOfRange(0, recipientPublicKey.length - 32, recipientPublicKey);
        byte[] rho = ByteArrayUtils.copyOfRange(recipientPublicKey.length - 32, recipientPublicKey.length, recipientPublicKey);
        SecureRandom secureRandom = new SecureRandom();
        KyberEngine kyberEngine = new KyberEngine(3);
        kyberEngine.random = secureRandom;
        byte[] randomBytes = new byte[32];
        secureRandom.nextBytes(randomBytes);
        byte[] publicKey = ByteArrayUtils.concatenate(encodedT, rho);
        // The type check: the key must have exactly the engine's encapsulation-key length, 1184
        // bytes for parameter set 3.
        if (publicKey.length != kyberEngine.publicKeyBytes) {
            throw new IllegalArgumentException("Input validation Error: Type check failed for ml-kem encapsulation");
        }
        KyberPolyVector polyVector = new KyberPolyVector(kyberEngine, 1);
        KyberParamSet kyberParamSet = kyberEngine.indCpa;
        byte[] seed = new byte[32];
        // The modulus check: the vector is decoded and re-encoded and the 32-byte seed copied
        // back; any coefficient that is not a reduced value changes the bytes, and the key is
        // rejected.
        polyVector.decode(publicKey);
        System.arraycopy(publicKey, kyberParamSet.polyVecBytes, seed, 0, 32);
        byte[] reencoded = new byte[kyberParamSet.publicKeyBytes];
        byte[] packedVector = polyVector.encode();
        int polyVecBytes = kyberParamSet.polyVecBytes;
        System.arraycopy(packedVector, 0, reencoded, 0, polyVecBytes);
        System.arraycopy(seed, 0, reencoded, polyVecBytes, 32);
        if (!Arrays.equals(reencoded, publicKey)) {
            throw new IllegalArgumentException("Input validation: Modulus check failed for ml-kem encapsulation");
        }
        // messageAndHash is m followed by H(ek); keyAndCoins will be the shared key followed by
        // the encryption coins.
        byte[] messageAndHash = new byte[64];
        byte[] keyAndCoins = new byte[64];
        System.arraycopy(randomBytes, 0, messageAndHash, 0, 32);
        KyberSymmetric symmetric = kyberEngine.symmetric;
        int length = publicKey.length;
        Shake256Xof hashH = (Shake256Xof) symmetric.hashH;
        // H over the whole encapsulation key fills the second half of messageAndHash; the random
        // message already sits in the first half.
        hashH.update(0, length, publicKey);
        hashH.doFinal(32, messageAndHash);
        Shake256Xof hashG = (Shake256Xof) symmetric.hashG;
        hashG.update(0, 64, messageAndHash);
        hashG.doFinal(0, keyAndCoins);
        // The message is encrypted with the coins from the second half of keyAndCoins, matching
        // the re-encryption done in kyberDecapsulate.
        byte[] encrypted = kyberParamSet.encrypt(publicKey, ByteArrayUtils.copyOfRange(0, 32, messageAndHash), ByteArrayUtils.copyOfRange(32, 64, keyAndCoins));
        int sharedSecretBytes = kyberEngine.sharedSecretBytes;
        byte[] sharedSecret = new byte[sharedSecretBytes];
        // The shared secret is the first sharedSecretBytes of G's output.
        System.arraycopy(keyAndCoins, 0, sharedSecret, 0, sharedSecretBytes);
        byte[][] result = {sharedSecret, encrypted};
        byte[] secret = result[0];
        byte[] encapsulation = result[1];
        AtomicBoolean destroyed = new AtomicBoolean(false);
        // Copies of the ciphertext and the secret are placed in the returned holder.
        byte[] encapsulationCopy = ByteArrayUtils.copy(encapsulation);
        if (destroyed.get()) {
            throw new IllegalStateException("data has been destroyed");
        }
        byte[] secretCopy = ByteArrayUtils.copy(secret);
        if (destroyed.get()) {
            throw new IllegalStateException("data has been destroyed");
        }
        return new KemSharedSecret(encapsulationCopy, secretCopy);
    }

    /**
     * Reads four bytes at offset as a little-endian int. Example: bytes 01 02 03 04 give
     * 0x04030201.
     */
    public static int readIntLittleEndian(int offset, byte[] bytes) {
        int last = offset + 3;
        // The top byte is not masked because shifting it left by 24 discards every sign-extended
        // bit anyway.
        int first = bytes[offset] & 255;
        return (bytes[last] << 24) | first | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16);
    }

    /**
     * Maps the content at uri read-only into memory. Returns null when the resolver gives no
     * descriptor or any IOException occurs.
     */
    public static MappedByteBuffer mapFileFromUri(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r", null)) {
            if (descriptor == null) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor())) {
                FileChannel channel = fileInputStream.getChannel();
                // The mapping stays usable after the stream and descriptor are closed by the
                // try-with-resources blocks.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
            }
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Closes the given resource if it is non-null and swallows any IOException from close.
     */
    public static void copyInto(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Throws IllegalArgumentException with the message when the condition is false.
     */
    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Throws IllegalArgumentException with no message for any negative value; zero passes.
     */
    public static void checkNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Throws NullPointerException carrying str as its message when obj is null.
     */
    public static void checkNotNull(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException(str);
        }
    }

    /**
     * Clears the color filter; on API 21 and 22 it also recurses into the drawable inside an
     * InsetDrawable or WrappedDrawable, and into every non-null child of a DrawableContainer.
     */
    public static void clearDisplayMatrix(Drawable drawable) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 23) {
            drawable.clearColorFilter();
            return;
        }
        // Only this range recurses into wrapped and child drawables; API 23 and later, and
        // releases before 21, clear just the outer drawable.
        if (sdk >= 21) {
            drawable.clearColorFilter();
            if (drawable instanceof InsetDrawable) {
                clearDisplayMatrix(((InsetDrawable) drawable).getDrawable());
                return;
            }
            if (drawable instanceof WrappedDrawable) {
                clearDisplayMatrix(((WrappedDrawable) drawable).getWrappedDrawable());
                return;
            }
            if (drawable instanceof DrawableContainer) {
                DrawableContainer.DrawableContainerState state = 
                    (DrawableContainer.DrawableContainerState) ((DrawableContainer) drawable).getConstantState();
                if (state != null) {
                    for (int index = 0; index < state.getChildCount(); index++) {
                        Drawable child = state.getChild(index);
                        if (child != null) {
                            clearDisplayMatrix(child);
                        }
                    }
                }
                return;
            }
            return;
        }
        drawable.clearColorFilter();
    }

    /**
     * API 23 added the single-argument setTextAppearance; older releases need the view's context.
     */
    public static void setTextAppearanceCompat(TextView textView, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            textView.setTextAppearance(resId);
        } else {
            textView.setTextAppearance(textView.getContext(), resId);
        }
    }

    /**
     * Writes value as four little-endian bytes starting at offset, the inverse of
     * readIntLittleEndian.
     */
    public static void writeIntLittleEndian(int value, int offset, byte[] bytes) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * Loads a class through this class's loader when it has one, otherwise through Class.forName;
     * returns null when the class is not found.
     */
    public static Class loadClassByName(String str) {
        try {
            ClassLoader classLoader = CompatUtils.class.getClassLoader();
            if (classLoader != null) {
                return classLoader.loadClass(str);
            }
            return Class.forName(str);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Reports whether a key field starts with an ML-KEM-768 ciphertext: the text before the first
     * '|' must decode as Base64 to exactly 1088 bytes.
     */
    public static boolean isKemCiphertextField(String str) {
        if (str != null) {
            if (!str.isEmpty()) {
                // 124 is the code of '|'. A separator at index 0 or no separator at all fails the
                // check.
                int separatorIndex = str.indexOf(124);
                if (separatorIndex > 0) {
                    byte[] encapsulation = decodeBase64Lenient(str.substring(0, separatorIndex));
                    if (encapsulation != null) {
                        // Any decoded length other than 1088 returns false; an undecodable prefix
                        // falls through to false as well.
                        if (encapsulation.length != 1088) {
                            return false;
                        }
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns a copy of newLength floats, padded with zeros when newLength exceeds the source. A
     * negative newLength throws IllegalArgumentException.
     */
    public static float[] copyOfFloats(float[] source, int newLength) {
        if (newLength < 0) {
            throw new IllegalArgumentException();
        }
        int length = source.length;
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int copyLength = Math.min(newLength, length);
        float[] copy = new float[newLength];
        System.arraycopy(source, 0, copy, 0, copyLength);
        return copy;
    }

    /**
     * Picks an RSA/ECB/OAEPWithSHA-1AndMGF1Padding cipher by provider. The result is never
     * initialized, so the caller must call init. Errors in the last fallback are thrown to the
     * caller.
     */
    public static Cipher getRsaOaepCipher(PrivateKey privateKey) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (privateKey != null) {
            // A keystore-held key first tries the provider named AndroidKeyStoreBCWorkaround, then
            // AndroidKeyStore; if both fail it continues to the provider scan below.
            if (isAndroidKeyStoreKey(privateKey)) {
                try {
                    return Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "AndroidKeyStoreBCWorkaround");
                } catch (NoSuchProviderException | NoSuchAlgorithmException | NoSuchPaddingException ignored) {
                    try {
                        return Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "AndroidKeyStore");
                    } catch (NoSuchProviderException | NoSuchAlgorithmException | NoSuchPaddingException ignored2) {
                    }
                }
            }
        }
        // With no key, the first registered provider other than Conscrypt that offers the
        // transformation wins, and the default lookup is the last resort.
        if (privateKey == null) {
            for (Provider provider : Security.getProviders()) {
                if (!"Conscrypt".equals(provider.getName())) {
                    try {
                        return Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", provider.getName());
                    } catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException ignored) {
                    }
                }
            }
            return Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        }
        Provider[] providers = Security.getProviders();
        for (Provider provider2 : providers) {
            // Conscrypt is skipped only for keystore-held keys; for other keys every provider is
            // tried in registration order.
            if (!"Conscrypt".equals(provider2.getName()) || !isAndroidKeyStoreKey(privateKey)) {
                try {
                    Cipher cipherInstance = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", provider2.getName());
                    // Mode 2 is Cipher.DECRYPT_MODE; initializing a probe instance confirms the
                    // provider accepts this key, and a fresh instance from the same provider is
                    // then returned.
                    cipherInstance.init(2, privateKey);
                    return Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", provider2.getName());
                } catch (Exception ignored) {
                }
            }
        }
        return Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
    }

    /**
     * Copies a raw resource into file and returns whether the copy succeeded; the input stream is
     * closed in every case.
     */
    public static boolean copyResourceToFile(File file, Resources resources, int resourceId) {
        InputStream inputStreamOpenRawResource = null;
        try {
            inputStreamOpenRawResource = resources.openRawResource(resourceId);
            return copyStreamToFile(file, inputStreamOpenRawResource);
        } finally {
            copyInto(inputStreamOpenRawResource);
        }
    }

    /**
     * Picks a SHA256withRSA Signature by provider in the same way as getRsaOaepCipher: with a key,
     * the first provider whose instance accepts initSign, skipping Conscrypt only for
     * keystore-held keys; without one, the first non-Conscrypt provider. The returned instance is
     * uninitialized.
     */
    public static Signature getSha256RsaSignature(PrivateKey privateKey) throws NoSuchAlgorithmException {
        if (privateKey != null) {
            Provider[] providers = Security.getProviders();
            for (Provider provider : providers) {
                // A provider whose initSign rejects the key is passed over; if none accepts it,
                // the default lookup is returned.
                if (!"Conscrypt".equals(provider.getName()) || !isAndroidKeyStoreKey(privateKey)) {
                    try {
                        Signature instance = Signature.getInstance("SHA256withRSA", provider.getName());
                        instance.initSign(privateKey);
                        return Signature.getInstance("SHA256withRSA", provider.getName());
                    } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException ignored) {
                    }
                }
            }
            return Signature.getInstance("SHA256withRSA");
        }
        // With a null key there is nothing to probe, so the first non-Conscrypt provider that
        // offers the algorithm is used.
        for (Provider provider2 : Security.getProviders()) {
            if (!"Conscrypt".equals(provider2.getName())) {
                try {
                    return Signature.getInstance("SHA256withRSA", provider2.getName());
                } catch (NoSuchAlgorithmException | NoSuchProviderException ignored) {
                }
            }
        }
        return Signature.getInstance("SHA256withRSA");
    }

    /**
     * Copies the whole stream into file, overwriting it, and returns false after logging on an
     * IOException. The stream itself is not closed here.
     */
    public static boolean copyStreamToFile(File file, InputStream inputStream) {
        // Disk writes are allowed for the calling thread for the length of the copy; every exit
        // path below restores the previous policy.
        StrictMode.ThreadPolicy threadPolicyAllowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read != -1) {
                        fileOutputStream.write(buffer, 0, read);
                    } else {
                        // Closing the output stream before returning true flushes the written
                        // bytes; a close failure is swallowed by copyInto.
                        copyInto(fileOutputStream);
                        StrictMode.setThreadPolicy(threadPolicyAllowThreadDiskWrites);
                        return true;
                    }
                }
            } catch (IOException e) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
                copyInto(fileOutputStream);
                StrictMode.setThreadPolicy(threadPolicyAllowThreadDiskWrites);
                return false;
            } catch (Throwable th2) {
                copyInto(fileOutputStream);
                StrictMode.setThreadPolicy(threadPolicyAllowThreadDiskWrites);
                throw th2;
            }
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            StrictMode.setThreadPolicy(threadPolicyAllowThreadDiskWrites);
            return false;
        } catch (Throwable th3) {
            StrictMode.setThreadPolicy(threadPolicyAllowThreadDiskWrites);
            throw th3;
        }
    }

    /**
     * Parses SVG-style path data into nodes, one per command letter with its numbers. Example:
     * "M10,20L30,40" gives M with 10, 20 and L with 30, 40. Returns null for null input, and a
     * malformed number throws RuntimeException naming the command.
     */
    public static PathParser.PathDataNode[] parsePathData(String pathData) {
        if (pathData == null) {
            return null;
        }
        ArrayList<PathParser.PathDataNode> nodes = new ArrayList<>();
        // start marks the current command letter and end scans for the next one; end starts at 1
        // so the first letter is not taken as its own end.
        int end = 1;
        int start = 0;
        for (; end < pathData.length(); end++) {
            // Advance to the next command letter; 'e'/'E' belong to exponents.
            for (; end < pathData.length(); end++) {
                char charAt = pathData.charAt(end);
                // (c − 'Z')·(c − 'A') ≤ 0 holds exactly when c lies in 'A'..'Z', and likewise for
                // lowercase, so this finds the next ASCII letter.
                if (((charAt - 'Z') * (charAt - 'A') <= 0 || (charAt - 'z') * (charAt - 'a') <= 0) && charAt != 'e'
                        && charAt != 'E') {
                    break;
                }
            }
            // The command string is its letter followed by its numbers, trimmed of surrounding
            // spaces.
            String command = pathData.substring(start, end).trim();
            if (command.length() > 0) {
                float[] values;
                // z and Z take no numbers and get an empty array; every other command has its
                // numbers parsed from the text after the letter.
                if (command.charAt(0) != 'z' && command.charAt(0) != 'Z') {
                    try {
                        float[] parsed = new float[command.length()];
                        int length = command.length();
                        // Numbers start after the command letter; parsed is sized to the command's
                        // length, an upper bound on how many numbers it can hold.
                        int numberStart = 1;
                        int count = 0;
                        while (numberStart < length) {
                            int numberEnd = numberStart;
                            boolean previousWasExponent = false;
                            boolean seenDot = false;
                            boolean endOfNumber = false;
                            boolean startsNextNumber = false;
                            for (; numberEnd < command.length(); numberEnd++) {
                                char charAt = command.charAt(numberEnd);
                                if (charAt != ' ') {
                                    if (charAt != 'E' && charAt != 'e') {
                                        switch (charAt) {
                                            case ',':
                                                previousWasExponent = false;
                                                endOfNumber = true;
                                                break;
                                            case '-':
                                                // A minus sign starts a new number unless it opens
                                                // the current number or follows an exponent letter.
                                                // Example: "10-5" gives 10 and −5, while "1e-5"
                                                // stays one number.
                                                if (numberEnd != numberStart && !previousWasExponent) {
                                                    previousWasExponent = false;
                                                    endOfNumber = true;
                                                    startsNextNumber = true;
                                                    break;
                                                }
                                                previousWasExponent = false;
                                                break;
                                            case '.':
                                                // A second dot starts a new number. Example: ".5.5"
                                                // gives 0.5 and 0.5.
                                                if (!seenDot) {
                                                    previousWasExponent = false;
                                                    seenDot = true;
                                                    break;
                                                }
                                                previousWasExponent = false;
                                                endOfNumber = true;
                                                startsNextNumber = true;
                                                break;
                                            default:
                                                previousWasExponent = false;
                                                break;
                                        }
                                    } else {
                                        previousWasExponent = true;
                                    }
                                } else {
                                    // A space ends the current number, and the next scan starts
                                    // after it.
                                    previousWasExponent = false;
                                    endOfNumber = true;
                                }
                                if (endOfNumber) {
                                    break;
                                }
                            }
                            if (numberStart < numberEnd) {
                                parsed[count] = Float.parseFloat(command.substring(numberStart, numberEnd));
                                count++;
                            }
                            // When the delimiter itself begins the next number (a minus or a
                            // second dot) the scan restarts at it; otherwise the delimiter is
                            // skipped.
                            if (startsNextNumber) {
                                numberStart = numberEnd;
                            } else {
                                numberStart = numberEnd + 1;
                            }
                        }
                        // Trims the array to the count of numbers actually found.
                        values = copyOfFloats(parsed, count);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException("error in parsing \"" + command + "\"", e);
                    }
                } else {
                    values = new float[0];
                }
                nodes.add(newPathNode(command.charAt(0), values));
            }
            // The next command's text begins at the letter just found; the outer loop's increment
            // then starts the search after it.
            start = end;
        }
        // A lone letter at the very end is never reached by the loop body. Example: in "M1z" the
        // loop emits M with 1 and leaves start at the 'z', so end − start is 1 and a z node is
        // added here.
        if (end - start == 1 && start < pathData.length()) {
            nodes.add(newPathNode(pathData.charAt(start), new float[0]));
        }
        return nodes.toArray(new PathParser.PathDataNode[nodes.size()]);
    }

    /**
     * Reads the stream until it reports end of data and returns everything read; the stream is not
     * closed.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf, 0, buf.length)) >= 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * Builds a Path from path data with the library parser. Returns null when the parser yields no
     * nodes and rethrows conversion errors with the data in the message.
     */
    public static Path createPathFromData(String pathData) {
        Path path = new Path();
        PathParser.PathDataNode[] nodes = PathParser.createNodesFromPathData(pathData);
        if (nodes != null) {
            try {
                PathParser.PathDataNode.nodesToPath(nodes, path);
                return path;
            } catch (RuntimeException e) {
                throw new RuntimeException("Error in parsing " + pathData, e);
            }
        }
        return null;
    }

    /**
     * Reads until expected bytes are in buffer or the stream ends, and returns the count read,
     * which is less than expected only at end of stream.
     */
    public static int readFully(InputStream in, byte[] buffer, int expected) throws IOException {
        int total = 0;
        while (total < expected) {
            int read = in.read(buffer, total, expected - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        return total;
    }

    /**
     * Deep-copies nodes so the copies' number arrays can be changed without touching the
     * originals; a null array returns null.
     */
    public static PathParser.PathDataNode[] copyPathNodes(PathParser.PathDataNode[] pathNodes) {
        if (pathNodes == null) {
            return null;
        }
        PathParser.PathDataNode[] nodeArrayCopy = new PathParser.PathDataNode[pathNodes.length];
        for (int i = 0; i < pathNodes.length; i++) {
            nodeArrayCopy[i] = newPathNode(pathNodes[i].mType, copyOfFloats(pathNodes[i].mParams, pathNodes[i].mParams.length));
        }
        return nodeArrayCopy;
    }

    /**
     * A node of the given command and numbers. The library keeps its node constructor package-private,
     * so a parsed one-letter node is taken and filled in.
     */
    private static PathParser.PathDataNode newPathNode(char type, float[] params) {
        PathParser.PathDataNode node = PathParser.createNodesFromPathData("z")[0];
        node.mType = type;
        node.mParams = params;
        return node;
    }

    /**
     * When a key field has at least four '|'-separated parts and starts with an ML-KEM ciphertext,
     * only the first three are kept. Example: "a|b|c|d" gives "a|b|c". Other input is returned
     * unchanged.
     */
    public static String stripSignatureFields(String s) {
        if (s == null || s.isEmpty()) return s;
        String[] parts = s.split("\\|", -1);
        if (parts.length >= 4 && CompatUtils.isKemCiphertextField(s)) {
            return parts[0] + "|" + parts[1] + "|" + parts[2];
        }
        return s;
    }

    /**
     * Returns the index of the highest set bit, treating the value as unsigned. Examples: 8 gives
     * 3, 1 gives 0, 0 gives −1, any negative value gives 31.
     */
    public static int highestBitIndex(int value) {
        int hi = -1;
        while (value != 0) {
            hi++;
            value >>>= 1;
        }
        return hi;
    }

    /**
     * Returns the RSA key pair stored under a fixed alias in the AndroidKeyStore, generating one
     * there through KeyPairGeneratorSpec on first use.
     */
    public static KeyPair getOrCreateMasterKeyPair(Context context)
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                   NoSuchAlgorithmException, NoSuchProviderException,
                   UnrecoverableEntryException, CertificateException {
        String alias = "pttclientMasterKeyPair";
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        // An existing entry is cast to PrivateKeyEntry; its public key is taken from the entry's
        // certificate.
        if (ks.isKeyEntry(alias)) {
            KeyStore.Entry entry = ks.getEntry(alias, null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                Log.w("PttDeviceKeys", "Not an instance of a PrivateKeyEntry");
            }
            KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
            PrivateKey privKey = pke.getPrivateKey();
            PublicKey publicKey = pke.getCertificate().getPublicKey();
            return new KeyPair(publicKey, privKey);
        }

        // The certificate subject is a random UUID as CN with the app's package name as OU, so two
        // installs never share a subject.
        String principal = UUID.randomUUID().toString();

        Calendar start = Calendar.getInstance();
        Calendar finish = Calendar.getInstance();
        // The self-signed certificate is valid from now until ten years from now, with serial
        // number 1.
        finish.add(Calendar.YEAR, 10);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal(new StringBuilder("CN=").append(principal).append(", OU=")
                        .append(context.getPackageName()).toString()))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(finish.getTime())
                .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    /**
     * Verifies an ML-DSA-65 signature over message with a raw public key; any exception, for
     * example from a malformed key, yields false instead of propagating.
     */
    public static boolean dilithiumVerify(
        byte[] publicKey,
        byte[] message,
        byte[] signature
    ) {
        try {
            DilithiumVerifyParams params = new DilithiumVerifyParams(DilithiumParams.DILITHIUM3, publicKey);
            DilithiumSignerImpl signer   = new DilithiumSignerImpl();
            signer.init(false, params);
            signer.digest.update(0, message.length, message);

            return signer.verifySignature(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Seals a direct message with RSA wrapping: the body is AES-GCM under a PBKDF2 key, and the
     * password and salt that make that key travel RSA-encrypted to the recipient and optionally to
     * the sender. Returns null when recipientKey is null.
     */
    public static EncryptedPayload encryptDirectMessage(String plaintext, String threadDomain, String sender,
            PublicKey recipientKey, PrivateKey signingKey, PublicKey selfKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String selfWrapped = null;
        if (recipientKey == null) {
            return null;
        }
        // Two random UUIDs serve as password and salt; the recipient re-derives the body key from
        // them with deriveAesKey.
        UUID password = UUID.randomUUID();
        UUID salt = UUID.randomUUID();
        SecretKeySpec bodyKey = deriveAesKey(password.toString(), salt.toString());
        JSONObject keyMaterial = new JSONObject();
        keyMaterial.put("password", password.toString());
        keyMaterial.put("salt", salt.toString());
        String keyJson = keyMaterial.toString();
        Charset charset = StandardCharsets.UTF_8;
        byte[] keyBytes = keyJson.getBytes(charset);
        // Passing null picks a provider without probing any key; the same cipher object is reused
        // for the self copy.
        Cipher cipher = getRsaOaepCipher(null);
        cipher.init(Cipher.ENCRYPT_MODE, recipientKey);
        String wrapped = Base64.encodeToString(cipher.doFinal(keyBytes), Base64.NO_WRAP);
        Signature signature = getSha256RsaSignature(signingKey);
        signature.initSign(signingKey);
        // The signature covers the Base64 text of the wrapped key, encoded with the platform
        // default charset, not the raw ciphertext; the field is that text, '|', then the Base64
        // signature.
        signature.update(wrapped.getBytes());
        String recipientWrapped = wrapped + "|" + Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        // The self copy wraps the same key bytes for selfKey so the sender can reopen the message;
        // it stays null when selfKey is null.
        if (selfKey != null) {
            cipher.init(Cipher.ENCRYPT_MODE, selfKey);
            String selfEncrypted = Base64.encodeToString(cipher.doFinal(keyBytes), Base64.NO_WRAP);
            signature.initSign(signingKey);
            signature.update(selfEncrypted.getBytes());
            selfWrapped = selfEncrypted + "|" + Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        }
        byte[] nonce = generateGcmNonce();
        // The additional data binds the body to "dm:" + threadDomain + ":" + sender, so a body
        // moved to another thread or sender fails its tag check.
        byte[] body = aesGcmEncrypt(bodyKey, nonce, ("dm:" + threadDomain + ":" + sender).getBytes(charset), plaintext.getBytes(charset));
        return new EncryptedPayload(Base64.encodeToString(body, Base64.NO_WRAP), Base64.encodeToString(nonce, Base64.NO_WRAP), recipientWrapped, selfWrapped);
    }

    /**
     * Returns the Base64 text of the CBC ciphertext as bytes, encoded with the DEFAULT flags,
     * which insert line breaks, unlike the NO_WRAP used elsewhere in this class.
     */
    public static byte[] encryptLegacyCbc(byte[] iv, byte[] plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Log.d(TAG, "encrypt (legacy CBC)");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, null, new IvParameterSpec(iv));
        return Base64.encode(cipher.doFinal(plaintext), Base64.DEFAULT);
    }

    /**
     * Seals a direct message with post-quantum wrapping: the body is sealed as in
     * encryptDirectMessage, but the key material is AES-GCM-encrypted under a fresh ML-KEM-768
     * shared secret and the KEM ciphertext is signed with the sender's ML-DSA key.
     */
    public static EncryptedPayload encryptDirectMessagePq(String plaintext, String threadDomain, String sender,
            byte[] recipientKemPub, PrivateKey signingKey, PublicKey selfKey, DilithiumPrivateKeyParams senderDsaPrivateKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // 1184 bytes is the ML-KEM-768 encapsulation-key size; a null key array throws
        // NullPointerException here instead.
        if (recipientKemPub.length != 1184) {
            throw new IllegalArgumentException("recipientKemPub");
        }
        if (senderDsaPrivateKey == null) {
            throw new IllegalArgumentException("senderDsaPrivateKey");
        }
        UUID password = UUID.randomUUID();
        UUID salt = UUID.randomUUID();
        SecretKeySpec bodyKey = deriveAesKey(password.toString(), salt.toString());
        JSONObject keyMaterial = new JSONObject();
        keyMaterial.put("password", password.toString());
        keyMaterial.put("salt", salt.toString());
        String keyJson = keyMaterial.toString();
        Charset charset = StandardCharsets.UTF_8;
        byte[] keyBytes = keyJson.getBytes(charset);
        // Each call encapsulates afresh, so every message gets its own 32-byte wrap key.
        KemSharedSecret kemSecret = kyberEncapsulate(recipientKemPub);
        SecretKeySpec wrapKey = toAes256Key(kemSecret.secret);
        byte[] wrapNonce = generateGcmNonce();
        // The wrap uses its own additional data, "dm-kem-wrap:" + domain + ":" + sender, distinct
        // from the body's, so a wrapped key cannot be replayed as a body.
        byte[] wrapped = aesGcmEncrypt(wrapKey, wrapNonce, ("dm-kem-wrap:" + threadDomain + ":" + sender).getBytes(charset), keyBytes);
        // The wrapped key is stored as nonce (12 bytes) followed by the GCM output.
        byte[] nonceAndWrapped = new byte[wrapped.length + 12];
        System.arraycopy(wrapNonce, 0, nonceAndWrapped, 0, 12);
        System.arraycopy(wrapped, 0, nonceAndWrapped, 12, wrapped.length);
        String wrappedB64 = Base64.encodeToString(nonceAndWrapped, Base64.NO_WRAP);
        byte[] encapsulation = kemSecret.ciphertext;
        // The signature covers the raw KEM ciphertext bytes; decryptDirectMessagePq checks it
        // before decapsulating.
        byte[] encapsulationSignature = dilithiumSign(senderDsaPrivateKey, encapsulation);
        // Field layout is Base64 ciphertext | Base64 of nonce plus wrapped key | Base64 signature,
        // the three parts decryptDirectMessagePq splits.
        String kemField = Base64.encodeToString(encapsulation, Base64.NO_WRAP) + "|" + wrappedB64 + "|"
                + Base64.encodeToString(encapsulationSignature, Base64.NO_WRAP);
        String selfWrapped = null;
        // The RSA self copy is added only when both selfKey and signingKey are present; otherwise
        // selfWrapped stays null.
        if (selfKey != null && signingKey != null) {
            Cipher cipher = getRsaOaepCipher(null);
            cipher.init(Cipher.ENCRYPT_MODE, selfKey);
            String selfEncrypted = Base64.encodeToString(cipher.doFinal(keyBytes), Base64.NO_WRAP);
            Signature signature = getSha256RsaSignature(signingKey);
            signature.initSign(signingKey);
            signature.update(selfEncrypted.getBytes());
            selfWrapped = selfEncrypted + "|" + Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        }
        byte[] nonce = generateGcmNonce();
        // The body uses a new random nonce, separate from the one used for the wrap.
        byte[] body = aesGcmEncrypt(bodyKey, nonce, ("dm:" + threadDomain + ":" + sender).getBytes(charset), plaintext.getBytes(charset));
        return new EncryptedPayload(Base64.encodeToString(body, Base64.NO_WRAP), Base64.encodeToString(nonce, Base64.NO_WRAP), kemField, selfWrapped);
    }

    /**
     * AES-GCM encryption with a 128-bit tag appended to the output; the nonce is used as given, so
     * each key must never see the same nonce twice.
     */
    public static byte[] aesGcmEncrypt(SecretKeySpec key, byte[] nonce, byte[] aad, byte[] plaintext)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher;
        try {
            // Conscrypt is preferred; when it is not registered the error is logged and the
            // default provider is used.
            cipher = Cipher.getInstance("AES/GCM/NoPadding", "Conscrypt");
        } catch (Exception e) {
            Log.e(TAG,
                    "Conscrypt not available for AES/GCM - falling back to default. Ensure PTTClientApplication.onCreate() ran before any crypto call.",
                    e);
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        }
        // 128 is the tag length in bits; the output is the plaintext length plus 16 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        // Null or empty additional data is skipped, so both produce the same ciphertext, and
        // decryption treats them the same.
        if (aad != null && aad.length > 0) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(plaintext);
    }

    /**
     * Inverse of aesGcmEncrypt; a wrong key, nonce, additional data or altered ciphertext makes
     * doFinal throw AEADBadTagException.
     */
    public static byte[] aesGcmDecrypt(SecretKeySpec key, byte[] nonce, byte[] aad, byte[] cipherText)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding", "Conscrypt");
        } catch (Exception e) {
            Log.e(TAG,
                    "Conscrypt not available for AES/GCM - falling back to default. Ensure PTTClientApplication.onCreate() ran before any crypto call.",
                    e);
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        }
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        if (aad != null && aad.length > 0) {
            cipher.updateAAD(aad);
        }
        // The input must include the 16-byte tag at its end.
        return cipher.doFinal(cipherText);
    }

    /**
     * Returns the ML-DSA-65 public key carried as the last '|'-separated part of a KEM key field,
     * or null when the field has fewer than four parts, does not start with an ML-KEM ciphertext,
     * or its last part does not decode to 1952 bytes.
     */
    public static byte[] decodeVerifyKey(String field) {
        if (field != null && !field.isEmpty()) {
            String[] parts = field.split("\\|", -1);
            if (parts.length < 4) {
                return null;
            }
            if (!isKemCiphertextField(field)) {
                return null;
            }
            // Only the last part is read, so extra parts in between do not matter.
            byte[] publicKey = decodeBase64Lenient(parts[parts.length - 1]);
            if (publicKey != null && publicKey.length == 1952) {
                return publicKey;
            }
        }
        return null;
    }

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA1 at 100 iterations from password and salt.
     */
    public static SecretKeySpec deriveAesKey(String password, String salt) {
        byte[] encoded;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            char[] passwordChars = password.toCharArray();
            byte[] saltBytes = salt.getBytes();
            // The salt string is turned into bytes with the platform default charset, so both
            // sides must share that charset for the keys to match.
            encoded = factory.generateSecret(new PBEKeySpec(passwordChars, saltBytes, 100, 256)).getEncoded();
        } catch (Exception e) {
            Log.e(TAG, "getRaw256 failed", e);
            encoded = new byte[0];
        }
        return new SecretKeySpec(encoded, "AES");
    }

    /**
     * Resolves a theme attribute against the view's context, passing the view's class name to
     * AppUtils along with it.
     */
    public static int getThemeColor(View view, int attr) {
        return AppUtils.getThemeAttributeData(view.getContext(), attr, view.getClass().getCanonicalName());
    }

    /**
     * Parses values[index] as a float easing control point and throws IllegalArgumentException
     * outside 0 to 1 inclusive; a bad number throws NumberFormatException.
     */
    public static float parseControlPoint(String[] values, int index) {
        float value = Float.parseFloat(values[index]);
        if (value < 0.0F || value > 1.0F) {
            throw new IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: "
                    + value);
        }
        return value;
    }

    /**
     * Returns a random IV the size of one AES block, 16 bytes, from a SHA1PRNG SecureRandom.
     */
    public static byte[] generateAesBlockIv() throws NoSuchAlgorithmException, NoSuchPaddingException {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] iv = new byte[Cipher.getInstance("AES").getBlockSize()];
        random.nextBytes(iv);
        return iv;
    }

    /**
     * Returns a random 12-byte nonce, the size aesGcmEncrypt callers here use.
     */
    public static byte[] generateGcmNonce() {
        SecureRandom random = new SecureRandom();
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        return nonce;
    }

    /**
     * Creates an empty file in the cache directory with a name unique to this process and thread,
     * trying suffixes 0 to 99; returns null when no cache directory exists or all hundred names
     * fail.
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Example name: process 1200 and thread 1201 give ".font1200-1201-0" on the first try.
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int attempt = 0; attempt < 100; attempt++) {
            File file = new File(cacheDir, prefix + attempt);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Builds precomputed-text parameters matching how the view lays out text. From API 28 the view
     * supplies them; earlier releases rebuild paint, break strategy, hyphenation and text
     * direction by hand.
     */
    public static PrecomputedTextCompat.Params getTextMetricsParams(TextView textView) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            return new PrecomputedTextCompat.Params(textView.getTextMetricsParams());
        }
        // A copy of the view's paint, so the parameters do not change if the view's paint does
        // later.
        TextPaint paint = new TextPaint(textView.getPaint());
        boolean rtlLayout = false;
        int breakStrategy;
        int hyphenationFrequency;
        // The defaults here are overwritten by the view's own values on API 23 and later.
        if (sdk >= 23) {
            breakStrategy = 1;
            hyphenationFrequency = 1;
        } else {
            breakStrategy = 0;
            hyphenationFrequency = 0;
        }
        TextDirectionHeuristic heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        if (sdk >= 23) {
            breakStrategy = textView.getBreakStrategy();
            hyphenationFrequency = textView.getHyphenationFrequency();
        }
        // Password fields are always measured left to right.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            heuristic = TextDirectionHeuristics.LTR;
        } else if (sdk >= 28 && (textView.getInputType() & 0xf) == 3) {
            // For phone-number input on API 28 and later, the direction follows the locale's first
            // digit: strong right-to-left directionality (1 or 2) picks RTL, anything else LTR.
            byte directionality = Character.getDirectionality(DecimalFormatSymbols.getInstance(textView.getTextLocale())
                    .getDigitStrings()[0].codePointAt(0));
            heuristic = directionality != 1 && directionality != 2 ? TextDirectionHeuristics.LTR
                    : TextDirectionHeuristics.RTL;
        } else {
            // Layout direction 1 is right to left; it only affects the default case below.
            if (textView.getLayoutDirection() == 1) {
                rtlLayout = true;
            }
            // Maps the View text-direction constants: 2 any-RTL, 3 LTR, 4 RTL, 5 locale, 6
            // first-strong LTR (kept as the default heuristic), 7 first-strong RTL. Anything else
            // falls back to first-strong, RTL-first in an RTL layout.
            switch (textView.getTextDirection()) {
                case 2:
                    heuristic = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case 3:
                    heuristic = TextDirectionHeuristics.LTR;
                    break;
                case 4:
                    heuristic = TextDirectionHeuristics.RTL;
                    break;
                case 5:
                    heuristic = TextDirectionHeuristics.LOCALE;
                    break;
                case 6:
                    break;
                case 7:
                    heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                default:
                    if (rtlLayout) {
                        heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    }
                    break;
            }
        }
        return new PrecomputedTextCompat.Params.Builder(paint).setTextDirection(heuristic)
                .setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build();
    }

    /**
     * Treats a key as held by the Android keystore when it has no encoding format or its class
     * name mentions android.security or AndroidKeyStore; null is never a keystore key.
     */
    public static boolean isAndroidKeyStoreKey(PrivateKey key) {
        if (key == null) {
            return false;
        }
        // Keystore private keys do not export an encoding, so a null format alone is taken as
        // enough.
        if (key.getFormat() == null) {
            return true;
        }
        String name = key.getClass().getName();
        return name.contains("android.security") || name.contains("AndroidKeyStore");
    }

    /**
     * True on API 31 and later, and on pre-release builds whose codename is not "REL" and sorts at
     * or after "S".
     */
    public static boolean isAtLeastS() {
        if (Build.VERSION.SDK_INT < 31) {
            String codename = Build.VERSION.CODENAME;
            if ("REL".equals(codename) || codename.compareTo("S") < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: isCallOf("cubic(0,0,1,1)", "cubic") is true; the text between the parentheses is
     * not checked.
     */
    public static boolean isCallOf(String expression, String name) {
        return expression.startsWith(name.concat("(")) && expression.endsWith(")");
    }

    /**
     * Wraps exactly 32 bytes as an AES key; null or any other length throws
     * IllegalArgumentException.
     */
    public static SecretKeySpec toAes256Key(byte[] key) {
        if (key == null || key.length != 32) {
            throw new IllegalArgumentException("AES-256 requires 32-byte key");
        }
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Scales the overlay's alpha by the factor, then composites it over the base. Example: overlay
     * alpha 200 with factor 0.5 becomes 100.
     */
    public static int layerColor(float alpha, int baseColor, int overlayColor) {
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlayColor, Math.round(Color.alpha(overlayColor) * alpha)), baseColor);
    }

    /**
     * Produces an ML-DSA signature with hedged randomness, spelling out the signing loop: derive
     * mu and rho', then sample y, compute w and the challenge, and repeat until z, the low part
     * and the hints pass every bound. Returns null if 1000 rounds all fail.
     */
    public static byte[] dilithiumSign(DilithiumPrivateKeyParams signingKey, byte[] message) {
        DilithiumSignerImpl signer = new DilithiumSignerImpl();
        // init also gives the signer its private key and SecureRandom, and the message is absorbed
        // into the signer's digest immediately after.
        signer.init(true, new SignerRandomParams(signingKey, new SecureRandom()));
        int messageLength = message.length;
        signer.digest.update(0, messageLength, message);
        // rnd is the 32 bytes of per-signature randomness; it stays all zero if the signer has no
        // random source.
        byte[] rnd = new byte[32];
        SecureRandom random = signer.random;
        if (random != null) {
            random.nextBytes(rnd);
        }
        DilithiumSigner engine = signer.engine;
        KeccakSponge digest = signer.digest;
        DilithiumPrivateKeyParams key = signer.privateKey;
        byte[] rho = key.rho;
        byte[] mu = new byte[64];
        // mu is the first 64 bytes squeezed from the digest after the message was absorbed.
        digest.doFinal(0, 64, mu);
        int signatureBytes = engine.signatureBytes;
        // challengeBuffer first holds the packed w1 and then the challenge seed c̃; it is sized to
        // a whole signature so either fits.
        byte[] challengeBuffer = new byte[signatureBytes];
        byte[] rhoPrime = new byte[64];
        MultiTypeHolder s1 = new MultiTypeHolder(engine);
        DilithiumPoly[] s1Polys = (DilithiumPoly[]) s1.data;
        MultiTypeHolder y = new MultiTypeHolder(engine);
        DilithiumPoly[] yPolys = (DilithiumPoly[]) y.data;
        MultiTypeHolder z = new MultiTypeHolder(engine);
        DilithiumPoly[] zPolys = (DilithiumPoly[]) z.data;
        DilithiumPolyVector t0 = new DilithiumPolyVector(engine);
        DilithiumPolyVector s2 = new DilithiumPolyVector(engine);
        DilithiumPolyVector w1 = new DilithiumPolyVector(engine);
        DilithiumPoly[] w1Polys = (DilithiumPoly[]) w1.polys;
        DilithiumPolyVector w0 = new DilithiumPolyVector(engine);
        DilithiumPoly[] w0Polys = (DilithiumPoly[]) w0.polys;
        DilithiumPolyVector hint = new DilithiumPolyVector(engine);
        DilithiumPoly[] hintPolys = (DilithiumPoly[]) hint.polys;
        DilithiumPoly challenge = new DilithiumPoly(engine);
        ValueMatrixHelper matrix = new ValueMatrixHelper(engine);
        int dimL = engine.dimL;
        int polyEtaBytes = engine.polyEtaPackedBytes;
        // s1 and s2 are unpacked from their eta-packed bytes, polyEtaPackedBytes per polynomial.
        for (int i = 0; i < dimL; i++) {
            s1Polys[i].unpackEta(polyEtaBytes * i, key.s1);
        }
        int dimK = engine.dimK;
        for (int i = 0; i < dimK; i++) {
            ((DilithiumPoly[]) s2.polys)[i].unpackEta(i * polyEtaBytes, key.s2);
        }
        // Unpack t0: 8 coefficients of 13 bits from every 13 bytes.
        for (int i = 0; i < dimK; i++) {
            DilithiumPoly poly = ((DilithiumPoly[]) t0.polys)[i];
            // 416 bytes per polynomial is 256 coefficients of 13 bits (256 × 13 / 8).
            int base = i * 416;
            for (int group = 0; group < 32; group++) {
                int off = group * 13 + base;
                int c = group * 8;
                byte[] t0Bytes = key.t0;
                int[] coeffs = (int[]) poly.coeffs;
                int b0 = t0Bytes[off] & 0xff;
                int b1 = t0Bytes[off + 1] & 0xff;
                // Each coefficient takes the next 13 bits, low bits first, spanning byte
                // boundaries as shown.
                coeffs[c] = (b0 | b1 << 8) & 0x1fff;
                int part1 = b1 >> 5 | (t0Bytes[off + 2] & 0xff) << 3;
                int b3 = t0Bytes[off + 3] & 0xff;
                coeffs[c + 1] = (part1 | b3 << 11) & 0x1fff;
                int b4 = t0Bytes[off + 4] & 0xff;
                coeffs[c + 2] = (b3 >> 2 | b4 << 6) & 0x1fff;
                int part3 = b4 >> 7 | (t0Bytes[off + 5] & 0xff) << 1;
                int b6 = t0Bytes[off + 6] & 0xff;
                coeffs[c + 3] = (part3 | b6 << 9) & 0x1fff;
                int part4 = b6 >> 4 | (t0Bytes[off + 7] & 0xff) << 4;
                int b8 = t0Bytes[off + 8] & 0xff;
                coeffs[c + 4] = (part4 | b8 << 12) & 0x1fff;
                int b9 = t0Bytes[off + 9] & 0xff;
                coeffs[c + 5] = (b8 >> 1 | b9 << 7) & 0x1fff;
                int part6 = b9 >> 6 | (t0Bytes[off + 10] & 0xff) << 2;
                int b11 = t0Bytes[off + 11] & 0xff;
                coeffs[c + 6] = (part6 | b11 << 10) & 0x1fff;
                coeffs[c + 7] = (b11 >> 3 | (t0Bytes[off + 12] & 0xff) << 5) & 0x1fff;
                for (int k = 0; k < 8; k++) {
                    // Stored values are 2^12 minus the coefficient, so this restores the signed
                    // value. Example: 0 gives 4096 and 8191 gives −4095.
                    coeffs[c + k] = 4096 - coeffs[c + k];
                }
            }
        }
        // rho' is H(key ‖ rnd ‖ mu): the first 32 bytes come from the key, then rnd at 32, then mu
        // at 64, all squeezed to 64 bytes.
        byte[] seedInput = new byte[128];
        byte[] keyBytes = key.key;
        System.arraycopy(keyBytes, 0, seedInput, 0, Math.min(keyBytes.length, 128));
        System.arraycopy(rnd, 0, seedInput, 32, 32);
        System.arraycopy(mu, 0, seedInput, 64, 64);
        digest.update(0, 128, seedInput);
        digest.doFinal(0, 64, rhoPrime);
        // The public matrix is expanded from rho once, and s1, s2 and t0 are moved into the NTT
        // domain once, because every round multiplies them by a new challenge.
        matrix.expand(rho);
        s1.transformAll();
        s2.ntt();
        t0.ntt();
        // attempt caps the rounds at 1000; counter numbers each round and feeds the y nonce.
        int attempt = 0;
        short counter = 0;
        byte[] signature;
        rejection:
        while (true) {
            // After 1000 rejected rounds the method gives up and returns null.
            if (attempt >= 1000) {
                signature = null;
                break;
            }
            attempt++;
            short current = counter;
            counter = (short) (counter + 1);
            // Sample the masking vector y.
            for (int i = 0; i < y.count; i++) {
                DilithiumPoly poly = yPolys[i];
                // The nonce for polynomial i in round κ is y.count·κ + i, written as two
                // little-endian bytes, so every round samples a new y. With at most 1000 rounds
                // this stays far inside the short range.
                short polyNonce = (short) (y.count * current + i);
                DilithiumSigner polyEngine = (DilithiumSigner) poly.engine;
                // The squeeze length is a whole number of 136-byte blocks, the SHAKE256 rate,
                // enough for 256 coefficients at gamma1's bit width.
                int blocks = polyEngine.polyUniformGamma1Blocks;
                DilithiumSymmetric symmetric = (DilithiumSymmetric) poly.symmetric;
                byte[] buffer = new byte[blocks * 136];
                KeccakSponge shake = symmetric.shake;
                // The sponge is reset before each polynomial so its output depends only on rho'
                // and this polynomial's nonce.
                shake.init(shake.bitLength);
                byte[] nonceBytes = {(byte) polyNonce, (byte) (polyNonce >> 8)};
                shake.update(0, 64, rhoPrime);
                shake.update(0, 2, nonceBytes);
                shake.doOutput(0, polyEngine.polyUniformGamma1Blocks * 136, buffer);
                int gamma1 = polyEngine.gamma1;
                int[] coeffs = (int[]) poly.coeffs;
                // gamma1 = 2^17 means 18-bit samples, four per 9 bytes; gamma1 = 2^19 uses the
                // 20-bit branch below, and any other value throws.
                if (gamma1 == 131072) {
                    for (int group = 0; group < 64; group++) {
                        int c = group * 4;
                        int off = group * 9;
                        int b0 = buffer[off] & 0xff;
                        int low = (buffer[off + 1] & 0xff) << 8 | b0;
                        int b2 = buffer[off + 2] & 0xff;
                        coeffs[c] = (low | b2 << 16) & 0x3ffff;
                        int part1 = (buffer[off + 3] & 0xff) << 6 | b2 >> 2;
                        int b4 = buffer[off + 4] & 0xff;
                        coeffs[c + 1] = (part1 | b4 << 14) & 0x3ffff;
                        int part2 = (buffer[off + 5] & 0xff) << 4 | b4 >> 4;
                        int b6 = buffer[off + 6] & 0xff;
                        coeffs[c + 2] = (part2 | b6 << 12) & 0x3ffff;
                        coeffs[c + 3] = ((buffer[off + 7] & 0xff) << 2 | b6 >> 6 | (buffer[off + 8] & 0xff) << 10) & 0x3ffff;
                        // Maps each raw sample into the signed range −gamma1 + 1 .. gamma1.
                        // Example: raw 0 gives 131072.
                        coeffs[c] = gamma1 - coeffs[c];
                        coeffs[c + 1] = gamma1 - coeffs[c + 1];
                        coeffs[c + 2] = gamma1 - coeffs[c + 2];
                        coeffs[c + 3] = gamma1 - coeffs[c + 3];
                    }
                } else {
                    if (gamma1 != 524288) {
                        throw new RuntimeException("Wrong Dilithiumn Gamma1!");
                    }
                    // 20-bit samples, two per 5 bytes, mapped into the signed range the same way.
                    for (int group = 0; group < 128; group++) {
                        int c = group * 2;
                        int off = group * 5;
                        int b0 = buffer[off] & 0xff;
                        int low = (buffer[off + 1] & 0xff) << 8 | b0;
                        int b2 = buffer[off + 2] & 0xff;
                        coeffs[c] = (low | b2 << 16) & 0xfffff;
                        coeffs[c + 1] = ((buffer[off + 3] & 0xff) << 4 | b2 >> 4 | (buffer[off + 4] & 0xff) << 12) & 0xfffff;
                        coeffs[c] = gamma1 - coeffs[c];
                        coeffs[c + 1] = gamma1 - coeffs[c + 1];
                    }
                }
            }
            // z starts as a copy of y so y keeps its plain form for the later z = y + c·s1.
            y.copyTo(z);
            z.transformAll();
            matrix.pointwiseMontgomery(w1, zPolys);
            w1.reduce();
            w1.invNttToMont();
            w1.conditionalAddQ();
            // Splits each coefficient of w = A·y into a high part kept in w1 and a low part stored
            // in w0, using gamma2.
            for (int i = 0; i < w1.length; i++) {
                DilithiumPoly w1Poly = w1Polys[i];
                DilithiumPoly w0Poly = w0Polys[i];
                for (int c = 0; c < 256; c++) {
                    int[] parts = DilithiumRounding.decompose(((int[]) w1Poly.coeffs)[c], ((DilithiumSigner) w1Poly.engine).gamma2);
                    ((int[]) w1Poly.coeffs)[c] = parts[1];
                    ((int[]) w0Poly.coeffs)[c] = parts[0];
                }
            }
            // Only the high parts are hashed, so a verifier rebuilding w1 from the hints reaches
            // the same challenge.
            byte[] packedW1 = w1.packW1();
            int w1Bytes = dimK * engine.polyW1PackedBytes;
            System.arraycopy(packedW1, 0, challengeBuffer, 0, w1Bytes);
            digest.update(0, 64, mu);
            digest.update(0, w1Bytes, challengeBuffer);
            int cTildeBytes = engine.cTildeBytes;
            // c̃ = H(mu ‖ packed w1), cTildeBytes long; the challenge polynomial with its small ±1
            // coefficients is derived from it.
            digest.doFinal(0, cTildeBytes, challengeBuffer);
            challenge.challenge(ByteArrayUtils.copyOfRange(0, cTildeBytes, challengeBuffer));
            challenge.ntt();
            // z = c·s1 computed pointwise in the NTT domain, brought back, then y is added.
            for (int i = 0; i < z.count; i++) {
                zPolys[i].pointwiseMontgomery(challenge, s1Polys[i]);
            }
            for (int i = 0; i < z.count; i++) {
                zPolys[i].invNttToMont();
            }
            for (int i = 0; i < z.count; i++) {
                DilithiumPoly zPoly = zPolys[i];
                DilithiumPoly yPoly = yPolys[i];
                for (int c = 0; c < 256; c++) {
                    ((int[]) zPoly.coeffs)[c] += ((int[]) yPoly.coeffs)[c];
                }
            }
            for (int i = 0; i < z.count; i++) {
                zPolys[i].reduce();
            }
            // A true result from checkNorm means some coefficient reached the bound; the round is
            // dropped with a new y, since a large z would reveal information about s1.
            int gamma1 = engine.gamma1;
            int beta = engine.beta;
            int zBound = gamma1 - beta;
            for (int i = 0; i < z.count; i++) {
                if (zPolys[i].checkNorm(zBound)) {
                    continue rejection;
                }
            }
            // The low part w0 − c·s2 must also stay under gamma2 − beta for the hints to
            // reconstruct w1.
            hint.pointwisePolyMontgomery(challenge, s2);
            hint.invNttToMont();
            w0.subtract(hint);
            w0.reduce();
            int gamma2 = engine.gamma2;
            // lowBound shares beta with the z check above.
            int lowBound = gamma2 - beta;
            for (int i = 0; i < w0.length; i++) {
                if (w0Polys[i].checkNorm(lowBound)) {
                    continue rejection;
                }
            }
            // c·t0 must stay under gamma2, or the hints could not absorb it.
            hint.pointwisePolyMontgomery(challenge, t0);
            hint.invNttToMont();
            hint.reduce();
            for (int i = 0; i < hint.length; i++) {
                if (hintPolys[i].checkNorm(gamma2)) {
                    continue rejection;
                }
            }
            // w0 becomes w0 − c·s2 + c·t0, the low part that the hints are computed from.
            for (int i = 0; i < w0.length; i++) {
                DilithiumPoly w0Poly = w0Polys[i];
                DilithiumPoly hintPoly = hintPolys[i];
                for (int c = 0; c < 256; c++) {
                    ((int[]) w0Poly.coeffs)[c] += ((int[]) hintPoly.coeffs)[c];
                }
            }
            w0.conditionalAddQ();
            // Each hint bit is 1 when the low part lies strictly between gamma2 and q − gamma2,
            // with q = 8380417, or equals q − gamma2 while the high part is nonzero.
            int hintCount = 0;
            for (int i = 0; i < hint.length; i++) {
                DilithiumPoly hintPoly = hintPolys[i];
                DilithiumPoly w0Poly = w0Polys[i];
                DilithiumPoly w1Poly = w1Polys[i];
                int polyHintCount = 0;
                for (int c = 0; c < 256; c++) {
                    int low = ((int[]) w0Poly.coeffs)[c];
                    int high = ((int[]) w1Poly.coeffs)[c];
                    int polyGamma2 = ((DilithiumSigner) hintPoly.engine).gamma2;
                    int hintBit;
                    // Values at or below gamma2 need no hint.
                    if (low > polyGamma2) {
                        int upper = 8380417 - polyGamma2;
                        if (low <= upper && (low != upper || high != 0)) {
                            hintBit = 1;
                        } else {
                            hintBit = 0;
                        }
                    } else {
                        hintBit = 0;
                    }
                    ((int[]) hintPoly.coeffs)[c] = hintBit;
                    polyHintCount += hintBit;
                }
                hintCount += polyHintCount;
            }
            int omega = engine.omega;
            // More than omega set hints cannot be encoded, so the round is retried.
            if (hintCount > omega) {
                continue;
            }
            // Signature layout: c̃, then dimL packed z polynomials, then the hint block of omega +
            // dimK bytes.
            signature = new byte[signatureBytes];
            System.arraycopy(challengeBuffer, 0, signature, 0, cTildeBytes);
            int polyZBytes = engine.polyZPackedBytes;
            for (int i = 0; i < dimL; i++) {
                DilithiumPoly zPoly = zPolys[i];
                DilithiumSigner polyEngine = (DilithiumSigner) zPoly.engine;
                byte[] packed = new byte[polyEngine.polyZPackedBytes];
                int polyGamma1 = polyEngine.gamma1;
                int[] coeffs = (int[]) zPoly.coeffs;
                // Packing reverses the sampling transform, gamma1 minus the coefficient, at the
                // same 18- or 20-bit width.
                if (polyGamma1 == 131072) {
                    for (int group = 0; group < 64; group++) {
                        int c = group * 4;
                        int v0 = polyGamma1 - coeffs[c];
                        int v1 = polyGamma1 - coeffs[c + 1];
                        int v2 = polyGamma1 - coeffs[c + 2];
                        int v3 = polyGamma1 - coeffs[c + 3];
                        int off = group * 9;
                        packed[off] = (byte) v0;
                        packed[off + 1] = (byte) (v0 >> 8);
                        packed[off + 2] = (byte) ((byte) (v0 >> 16) | v1 << 2);
                        packed[off + 3] = (byte) (v1 >> 6);
                        packed[off + 4] = (byte) ((byte) (v1 >> 14) | v2 << 4);
                        packed[off + 5] = (byte) (v2 >> 4);
                        packed[off + 6] = (byte) ((byte) (v2 >> 12) | v3 << 6);
                        packed[off + 7] = (byte) (v3 >> 2);
                        packed[off + 8] = (byte) (v3 >> 10);
                    }
                } else {
                    if (polyGamma1 != 524288) {
                        throw new RuntimeException("Wrong Dilithium Gamma1!");
                    }
                    for (int group = 0; group < 128; group++) {
                        int c = group * 2;
                        int v0 = polyGamma1 - coeffs[c];
                        int v1 = polyGamma1 - coeffs[c + 1];
                        int off = group * 5;
                        packed[off] = (byte) v0;
                        packed[off + 1] = (byte) (v0 >> 8);
                        packed[off + 2] = (byte) ((byte) (v0 >> 16) | v1 << 4);
                        packed[off + 3] = (byte) (v1 >> 4);
                        packed[off + 4] = (byte) (v1 >> 12);
                    }
                }
                // Each packed polynomial goes polyZPackedBytes after the previous one, right
                // behind c̃.
                System.arraycopy(packed, 0, signature, i * polyZBytes + cTildeBytes, polyZBytes);
            }
            // The hint block is zeroed first so unused index slots read as 0.
            int hintOffset = dimL * polyZBytes + cTildeBytes;
            for (int i = 0; i < omega + dimK; i++) {
                signature[hintOffset + i] = 0;
            }
            // Indices of set hints are written in order, and after each polynomial the running
            // count goes into slot omega + i. Example: hints at 3 and 7 in polynomial 0 and at 2
            // in polynomial 1 give indices 3, 7, 2 and counts 2, 3.
            int position = 0;
            for (int i = 0; i < dimK; i++) {
                for (int c = 0; c < 256; c++) {
                    if (((int[]) hintPolys[i].coeffs)[c] != 0) {
                        signature[position + hintOffset] = (byte) c;
                        position++;
                    }
                }
                signature[hintOffset + omega + i] = (byte) position;
            }
            break;
        }
        DilithiumSigner signerEngine = signer.engine;
        // A fresh digest replaces the used one so the signer object holds no state from this
        // message.
        signer.digest = new KeccakSponge(signerEngine.digestBits);
        return signature;
    }

    /**
     * Two node arrays can be morphed only when both are non-null, equally long, and each pair has
     * the same command and the same count of numbers.
     */
    public static boolean canMorph(PathParser.PathDataNode[] from, PathParser.PathDataNode[] to) {
        if (from != null && to != null) {
            if (from.length != to.length) {
                return false;
            }
            for (int i = 0; i < from.length; i++) {
                PathParser.PathDataNode fromNode = from[i];
                PathParser.PathDataNode toNode = to[i];
                if (fromNode.mType != toNode.mType || fromNode.mParams.length != toNode.mParams.length) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Multiplies two polynomials over GF(2), coded as bit masks, modulo modulus: shift-and-XOR
     * with a reduction whenever the degree reaches the modulus's. Example with modulus 0x11B: 2 ×
     * 0x80 gives 0x1B.
     */
    public static int gfMultiply(int first, int second, int modulus) {
        int multiplier = polyMod(first, modulus);
        int multiplicand = polyMod(second, modulus);
        int product = 0;
        if (multiplicand != 0) {
            // overflow is the modulus's leading bit; a multiplicand reaching it has degree equal
            // to the modulus and is reduced by XOR.
            int overflow = 1 << highestBitIndex(modulus);
            while (multiplier != 0) {
                if ((byte) (multiplier & 1) == 1) {
                    product ^= multiplicand;
                }
                multiplier >>>= 1;
                multiplicand <<= 1;
                // Trace of the example: 0x80 shifts to 0x100, which is at least 0x100, so XOR with
                // 0x11B leaves 0x1B; the second bit of 2 then adds 0x1B to the product.
                if (multiplicand >= overflow) {
                    multiplicand ^= modulus;
                }
            }
        }
        return product;
    }

    /**
     * Remainder of polynomial division over GF(2) by repeated XOR of the shifted divisor. Example:
     * 0x100 mod 0x11B is 0x1B. A zero divisor prints an error and returns 0.
     */
    public static int polyMod(int value, int divisor) {
        if (divisor == 0) {
            System.err.println("Error: to be divided by 0");
            return 0;
        }
        // Loops until the value's degree drops below the divisor's; 0 has index −1, so it is
        // returned as is.
        while (highestBitIndex(value) >= highestBitIndex(divisor)) {
            value ^= divisor << highestBitIndex(value) - highestBitIndex(divisor);
        }
        return value;
    }

    /**
     * Throws IllegalStateException "<name> must not be null" with this class's frames removed from
     * its trace.
     */
    public static void checkStateNotNull(Object value, String name) {
        if (value == null) {
            IllegalStateException exception = new IllegalStateException(name.concat(" must not be null"));
            sanitizeStackTrace(exception);
            throw exception;
        }
    }

    /**
     * On API 31 and later the edge effect reports how much of the pull it consumed; earlier
     * releases apply the pull and return deltaDistance as if it was fully consumed.
     */
    public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (isAtLeastS()) {
            return edgeEffect.onPullDistance(deltaDistance, displacement);
        }
        onNestedPreScroll(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    /**
     * Looks up the count for key and, when it is positive and both host and lookup are present,
     * starts a background task with the count multiplied by 10 as its amount.
     */
    public static void prefetchIfPresent(TaskHost host, CountLookup lookup, String key, int value, int count) {
        if (host != null && lookup != null) {
            int found = lookup.countFor(key);
            if (found > 0) {
                startBackgroundTask(3, found * 10, value, count);
            }
        }
    }

    /**
     * Throws IllegalArgumentException naming the calling class, method and parameter when value is
     * null; this class's frames are removed from the trace.
     */
    public static void checkParameterIsNotNull(Object value, String name) {
        if (value != null) {
            return;
        }
        // The class and method named in the message come from the fourth element of the current
        // thread's stack trace.
        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
        String className = element.getClassName();
        String methodName = element.getMethodName();
        IllegalArgumentException exception = new IllegalArgumentException("Parameter specified as non-null is null: method "
                + className + "." + methodName + ", parameter " + name);
        sanitizeStackTrace(exception);
        throw exception;
    }

    /**
     * Starts a new thread for the task only when both amount and count are positive; otherwise
     * nothing runs.
     */
    public static void startBackgroundTask(int taskType, int amount, int value, int count) {
        if (amount > 0 && count > 0) {
            new Thread(new BackgroundTask(taskType, amount, value, count)).start();
        }
    }

    /**
     * Bounds value to min..max; min is checked first, so with min greater than max any low value
     * returns min.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Removes every frame up to and including the deepest frame of this class, so the trace starts
     * at the caller. With no such frame the trace is kept whole.
     */
    public static void sanitizeStackTrace(RuntimeException exception) {
        String name = CompatUtils.class.getName();
        StackTraceElement[] stackTrace = exception.getStackTrace();
        int length = stackTrace.length;
        int lastOwnFrame = -1;
        for (int i = 0; i < length; i++) {
            if (name.equals(stackTrace[i].getClassName())) {
                lastOwnFrame = i;
            }
        }
        // lastOwnFrame + 1 is 0 when no frame matched, which copies the whole array.
        exception.setStackTrace(Arrays.copyOfRange(stackTrace, lastOwnFrame + 1, length));
    }

    /**
     * Below API 21 the button must implement TintableCompoundButton, or the cast throws
     * ClassCastException.
     */
    public static void setButtonTintList(CompoundButton button, ColorStateList tint) {
        if (Build.VERSION.SDK_INT >= 21) {
            button.setButtonTintList(tint);
            return;
        }
        ((TintableCompoundButton) button).setSupportButtonTintList(tint);
    }

    /**
     * Decodes standard Base64, then the URL-safe alphabet, and returns the first non-empty result;
     * null or empty input, or text neither alphabet can decode, returns null.
     */
    public static byte[] decodeBase64Lenient(String value) {
        if (value != null && !value.isEmpty()) {
            try {
                byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
                if (decoded != null && decoded.length > 0) {
                    return decoded;
                }
            } catch (IllegalArgumentException ignored) {
            }
            // The URL-safe attempt runs both when standard decoding throws and when it yields no
            // bytes.
            try {
                byte[] decoded = Base64.decode(value, Base64.NO_WRAP | Base64.URL_SAFE);
                if (decoded != null && decoded.length > 0) {
                    return decoded;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Opens a message from encryptDirectMessage: unwraps the password and salt with RSA-OAEP,
     * checks the sender's signature over the wrapped text, then decrypts the body. Returns null on
     * a bad signature or a failed tag.
     */
    public static String decryptDirectMessage(EncryptedPayload payload, String threadDomain, String sender,
            PrivateKey privateKey, PublicKey senderKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The wrapped key field must contain a '|', since the signature is read from the second
        // part.
        String[] parts = payload.wrappedKey.split("\\|", 2);
        String wrapped = parts[0];
        String signatureB64 = parts[1];
        // The cipher is chosen by probing this private key, so a keystore-held key gets a provider
        // that can use it.
        Cipher cipher = getRsaOaepCipher(privateKey);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] keyBytes = cipher.doFinal(Base64.decode(wrapped, Base64.NO_WRAP));
        Charset charset = StandardCharsets.UTF_8;
        JSONObject keyMaterial = new JSONObject(new String(keyBytes, charset));
        // The body key is derived before the signature is checked; it is only used after
        // verification succeeds.
        SecretKeySpec bodyKey = deriveAesKey(keyMaterial.getString("password"), keyMaterial.getString("salt"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(senderKey);
        verifier.update(wrapped.getBytes());
        // The signature is checked over the same Base64 text the sender signed.
        if (verifier.verify(Base64.decode(signatureB64, Base64.NO_WRAP))) {
            byte[] aad = ("dm:" + threadDomain + ":" + sender).getBytes(charset);
            byte[] nonce = Base64.decode(payload.nonce, Base64.NO_WRAP);
            byte[] body = Base64.decode(payload.body, Base64.NO_WRAP);
            byte[] plaintext;
            try {
                plaintext = aesGcmDecrypt(bodyKey, nonce, aad, body);
            } catch (AEADBadTagException e) {
                // A failed tag, meaning a wrong key, thread, sender or an altered body, gives null
                // instead of an exception.
                return null;
            }
            return new String(plaintext, charset);
        }
        return null;
    }

    /**
     * Opens a message from encryptDirectMessagePq. Returns null unless every check passes: a key
     * is given, the field has three parts, sizes match, the ML-DSA signature over the KEM
     * ciphertext verifies, and both GCM tags check.
     */
    public static String decryptDirectMessagePq(EncryptedPayload payload, String threadDomain, String sender,
            KyberPrivateKeyParams kemPrivateKey, byte[] senderDsaPublicKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (kemPrivateKey != null) {
            String field = payload.wrappedKey;
            // A fourth trailing part, such as a sender public key, is dropped here so the
            // exact-three-parts check below passes.
            String stripped = stripSignatureFields(field);
            String[] parts = stripped.split("\\|", -1);
            if (parts.length == 3) {
                byte[] encapsulation = decodeBase64Lenient(parts[0]);
                byte[] wrapped = decodeBase64Lenient(parts[1]);
                byte[] encapsulationSignature = decodeBase64Lenient(parts[2]);
                // 1088 is the ML-KEM-768 ciphertext size, 28 is a 12-byte nonce plus a 16-byte
                // tag, and 1952 is the ML-DSA-65 public-key size. The signature is verified before
                // any decapsulation.
                if (encapsulation != null && encapsulation.length == 1088 && wrapped != null && wrapped.length >= 28
                        && encapsulationSignature != null && encapsulationSignature.length != 0
                        && senderDsaPublicKey != null && senderDsaPublicKey.length == 1952
                        && dilithiumVerify(senderDsaPublicKey, encapsulation, encapsulationSignature)) {
                    // The decapsulated 32-byte secret becomes the wrap key; toAes256Key throws for
                    // any other length.
                    SecretKeySpec wrapKey = toAes256Key(kyberDecapsulate(kemPrivateKey, encapsulation));
                    // The first 12 bytes of the wrapped blob are the nonce and the rest is the GCM
                    // output, mirroring the layout built at encryption.
                    byte[] wrapNonce = new byte[12];
                    System.arraycopy(wrapped, 0, wrapNonce, 0, 12);
                    int wrappedLength = wrapped.length - 12;
                    byte[] wrappedKey = new byte[wrappedLength];
                    System.arraycopy(wrapped, 12, wrappedKey, 0, wrappedLength);
                    String wrapContext = "dm-kem-wrap:" + threadDomain + ":" + sender;
                    Charset charset = StandardCharsets.UTF_8;
                    byte[] wrapAad = wrapContext.getBytes(charset);
                    byte[] keyBytes;
                    try {
                        // The wrap's additional data must match the sender's, so the domain and
                        // sender bind the key as well as the body.
                        keyBytes = aesGcmDecrypt(wrapKey, wrapNonce, wrapAad, wrappedKey);
                    } catch (AEADBadTagException e) {
                        return null;
                    }
                    // The unwrapped bytes are the JSON with password and salt; a missing key
                    // throws JSONException.
                    JSONObject keyMaterial = new JSONObject(new String(keyBytes, charset));
                    SecretKeySpec bodyKey = deriveAesKey(keyMaterial.getString("password"), keyMaterial.getString("salt"));
                    byte[] aad = ("dm:" + threadDomain + ":" + sender).getBytes(charset);
                    byte[] nonce = Base64.decode(payload.nonce, Base64.NO_WRAP);
                    byte[] body = Base64.decode(payload.body, Base64.NO_WRAP);
                    byte[] plaintext;
                    try {
                        // Body decryption and the null-on-bad-tag rule are the same as in the RSA
                        // path.
                        plaintext = aesGcmDecrypt(bodyKey, nonce, aad, body);
                    } catch (AEADBadTagException e) {
                        return null;
                    }
                    return new String(plaintext, charset);
                }
            }
        }
        return null;
    }

    /**
     * Hotspots exist from API 21; on older releases these calls do nothing.
     */
    public static void setHotspot(Drawable drawable, float x, float y) {
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.setHotspot(x, y);
        }
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.setHotspotBounds(left, top, right, bottom);
        }
    }

    /**
     * Sets the distance from the last baseline to the bottom edge by changing the bottom padding;
     * the value must not be negative.
     */
    public static void setLastBaselineToBottomHeight(TextView view, int lastBaselineToBottomHeight) {
        checkNonNegative(lastBaselineToBottomHeight);
        Paint.FontMetricsInt fontMetricsInt = view.getPaint().getFontMetricsInt();
        // With font padding the text reaches fontMetrics.bottom below the baseline, otherwise
        // descent; both values are positive.
        int bottom = view.getIncludeFontPadding() ? fontMetricsInt.bottom : fontMetricsInt.descent;
        // Example: request 20 with descent 8 gives bottom padding 12; a request of 8 or less
        // changes nothing.
        if (lastBaselineToBottomHeight > Math.abs(bottom)) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), lastBaselineToBottomHeight - bottom);
        }
    }

    /**
     * API 23 has a public setter; on 21 and 22 the private mOverlapAnchor field is set by
     * reflection, and below 21 nothing happens.
     */
    public static void setOverlapAnchor(PopupWindow popupWindow, boolean overlapAnchor) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 23) {
            popupWindow.setOverlapAnchor(overlapAnchor);
            return;
        }
        // The field lookup runs once; a missing field or a failed write is logged and the popup is
        // left unchanged.
        if (sdk >= 21) {
            if (!sOverlapAnchorFieldLookedUp) {
                try {
                    Field declaredField = PopupWindow.class.getDeclaredField("mOverlapAnchor");
                    sOverlapAnchorField = declaredField;
                    declaredField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    Log.i("PopupWindowCompatApi21", "Could not fetch mOverlapAnchor field from PopupWindow", e);
                }
                sOverlapAnchorFieldLookedUp = true;
            }
            Field field = sOverlapAnchorField;
            if (field != null) {
                try {
                    field.set(popupWindow, Boolean.valueOf(overlapAnchor));
                } catch (IllegalAccessException e) {
                    Log.i("PopupWindowCompatApi21", "Could not set overlap anchor field in PopupWindow", e);
                }
            }
        }
    }

    /**
     * Below API 28, looks for a view that captured this key code through state kept in the view's
     * tag, and returns true when a captured entry exists. On API 28 and later it returns false at
     * once.
     */
    public static boolean onUnhandledKeyEvent(View view, KeyEvent keyEvent) {
        if (Build.VERSION.SDK_INT < 28) {
            // The state object is created lazily and stored under a fixed tag id on the view.
            ViewKeyTagState tagState = (ViewKeyTagState) view.getTag(2131296787);
            if (tagState == null) {
                tagState = new ViewKeyTagState();
                view.setTag(2131296787, tagState);
            }
            Reference lastEvent = tagState.lastDispatchedEvent;
            // The same event object seen again is ignored, which stops one event being handled
            // twice when dispatch comes back through here.
            if (lastEvent == null || lastEvent.get() != keyEvent) {
                tagState.lastDispatchedEvent = new WeakReference<>(keyEvent);
                if (tagState.capturedKeys == null) {
                    tagState.capturedKeys = new SparseArray<>();
                }
                SparseArray capturedKeys = tagState.capturedKeys;
                int indexOfKey;
                Reference reference;
                // On a key-up (action 1) the captured entry for that key is taken and removed, so
                // the capture ends with the key's release.
                if (keyEvent.getAction() == 1 && (indexOfKey = capturedKeys.indexOfKey(keyEvent.getKeyCode())) >= 0) {
                    reference = (WeakReference) capturedKeys.valueAt(indexOfKey);
                    capturedKeys.removeAt(indexOfKey);
                } else {
                    reference = null;
                }
                // Other actions, or a key-up with no entry, look the key up without removing it.
                if (reference == null) {
                    reference = (WeakReference) capturedKeys.get(keyEvent.getKeyCode());
                }
                if (reference != null) {
                    View target = (View) reference.get();
                    if (target != null && ViewCompat.isAttachedToWindow(target)) {
                        ArrayList listeners = (ArrayList) target.getTag(2131296788);
                        if (listeners != null) {
                            int last = listeners.size() - 1;
                            if (last >= 0) {
                                // Stored listener entries are not of a type that can be dispatched to here.
                                listeners.get(last).getClass();
                                throw new ClassCastException();
                            }
                        }
                    }
                    // A captured entry returns true even when its view has been collected or
                    // detached.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A view's capture state for onUnhandledKeyEvent, kept in its tag.
     */
    static final class ViewKeyTagState {
        /**
         * A weak reference to the last event seen, so the check above can spot a repeat without
         * keeping the event alive.
         */
        Reference lastDispatchedEvent;
        /**
         * Maps key codes to weak references of the views that captured them.
         */
        SparseArray capturedKeys;
    }
}
