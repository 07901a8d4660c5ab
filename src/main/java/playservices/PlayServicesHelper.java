/*
 * Gathers several unrelated callbacks and helpers in one class, with the int mode field recording
 * which constructor built the object. It supplies preference summaries and creates ViewModels by
 * reflection. It also reads font weight and italic flags, builds a one-segment Path, reads package
 * signatures, and chooses between local and remote versions of the provider-installer Dynamite
 * module. In mode 2, clone, equals, hashCode and toString behave like a null placeholder. The
 * static instance is filled by initialize, which GooglePlayServicesUtil calls before its signature
 * checks.
 */
package playservices;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;

import androidx.constraintlayout.core.LinearSystem;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.core.AppContextHolder;

import androidx.constraintlayout.core.widgets.ConstraintWidget;

import auth.AuthCallback;

import com.google.android.gms.dynamite.DynamiteModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.R;
import net.jalrimex.ptt.core.android.service.SocketService;

public class PlayServicesHelper implements Preference.SummaryProvider, ViewModelProvider.Factory, AuthCallback {
    /**
     * Stays null until the first initialize call, which creates it in mode 0.
     */
    public static PlayServicesHelper instance;
    public static PlayServicesHelper secondaryInstance;

    public static PlayServicesHelper tertiaryInstance;
    /**
     * The constructors set it to 0, 6, 8, 10 or 16, or to the caller's value through
     * PlayServicesHelper(int). Only 2 changes behaviour in the methods here.
     */
    public int mode;

    public PlayServicesHelper(int mode) {
        this.mode = mode;
    }

    /**
     * Synchronized so only one instance is ever created.
     */
    public static void initialize(PTTClientApplication context) {
        // The application from the first call is the one used; later calls return without touching
        // their argument.
        synchronized (PlayServicesHelper.class) {
            if (instance == null) {
                instance = new PlayServicesHelper(context);
            }

        }
    }

    /**
     * Builds a Path with one straight segment from the first (x, y) pair to the second.
     */
    public static Path createLinePath(float DEFAULT_LAT, float DEFAULT_LON, float gestureConfidenceThreshold, float MIN_ROTATION_DISPLACEMENT) {
        Path f = new Path();
        f.moveTo(DEFAULT_LAT, DEFAULT_LON);
        f.lineTo(gestureConfidenceThreshold, MIN_ROTATION_DISPLACEMENT);
        return f;
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public ViewModel create(Class cls) {
        try {
            return ((ViewModel) cls.newInstance());
        } catch (InstantiationException e) {
            throw new RuntimeException("Cannot create an instance of " + cls, e);
        } catch (IllegalAccessException e2) {
            throw new RuntimeException("Cannot create an instance of " + cls, e2);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Mode 2 returns the same object rather than a copy, so clones of the placeholder still
        // equal it.
        switch (mode) {
            case 2:
                return this;
            default:
                return super.clone();
        }
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        // Any preference other than EditTextPreference throws ClassCastException here. Null or
        // empty text shows the dialog_error_recipient string instead of the text.
        final EditTextPreference editTextPreference = (EditTextPreference) preference;
        if (TextUtils.isEmpty(editTextPreference.getText())) {
            return editTextPreference.getContext().getString(R.string.dialog_error_recipient);
        }
        return editTextPreference.getText();
    }

    public int getWeight(Object playerScene) {
        // Accepts a FontsContractCompat.FontInfo or a FontFileResourceEntry; any other object
        // throws ClassCastException. isItalic below follows the same rule.
        if (playerScene instanceof FontsContractCompat.FontInfo) {
            return ((FontsContractCompat.FontInfo) playerScene).getWeight();
        }
        return ((FontResourcesParserCompat.FontFileResourceEntry) playerScene).getWeight();
    }

    @Override
    public boolean equals(Object other) {
        switch (mode) {
            case 2:
                // In mode 2 the object equals only null and itself, in line with a hashCode of 0
                // and a toString of "null".
                return other == null || other == this;
            default:
                return super.equals(other);
        }
    }

    public boolean isItalic(Object item) {
        if (item instanceof FontsContractCompat.FontInfo) {
            return ((FontsContractCompat.FontInfo) item).isItalic();
        }
        return ((FontResourcesParserCompat.FontFileResourceEntry) item).isItalic();
    }

    public Signature[] getSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when no package has the given name.
        return packageManager.getPackageInfo(str, 64).signatures;
    }

    public void onVisibilityChanged(boolean b) {
    }

    @Override
    public int hashCode() {
        switch (mode) {
            case 2:
                return 0;
            default:
                return super.hashCode();
        }
    }

    public DynamiteModule.VersionPolicy.SelectionResult loadDynamiteModule(PTTClientApplication context, DynamiteModule.VersionPolicy.IVersions versionSource) throws DynamiteModule.LoadingException {
        // Fills localVersion and remoteVersion first, then sets selection from the two.
        DynamiteModule.VersionPolicy.SelectionResult result = new DynamiteModule.VersionPolicy.SelectionResult();
        versionSource.getClass();

        int moduleLocalVersion;
        try {
            ClassLoader classLoader = context.getApplicationContext().getClassLoader();
            // The capacity argument only sizes the buffer; the class loaded is always the fixed
            // descriptor name.
            Class<?> descriptorClass = classLoader.loadClass(
                    (new StringBuilder("com.google.android.gms.providerinstaller.dynamite".length() + 61)).append(
                            "com.google.android.gms.dynamite.descriptors.com.google.android.gms.providerinstaller.dynamite.ModuleDescriptor").toString());
            Field moduleIdField = descriptorClass.getDeclaredField("MODULE_ID");
            Field moduleVersionField = descriptorClass.getDeclaredField("MODULE_VERSION");
            Object moduleId = moduleIdField.get(null);
            // The identity test is a fast path; equals catches an equal string held in a different
            // object, and a null id goes to the mismatch branch.
            if (moduleId == "com.google.android.gms.providerinstaller.dynamite"
                    || (moduleId != null && moduleId.equals("com.google.android.gms.providerinstaller.dynamite"))) {
                moduleLocalVersion = moduleVersionField.getInt(null);
            } else {
                String actualId = String.valueOf(moduleIdField.get(null));
                Log.e("DynamiteModule", (new StringBuilder((actualId.length() + 51)
                        + "com.google.android.gms.providerinstaller.dynamite".length())).append("Module descriptor id '").append(actualId).append("' didn't match expected id '").append("com.google.android.gms.providerinstaller.dynamite").append("'").toString());
                moduleLocalVersion = 0;
            }
        } catch (ClassNotFoundException notFound) {
            Log.w("DynamiteModule", (new StringBuilder(45 + ("com.google.android.gms.providerinstaller.dynamite").length()))
                    .append("Local module descriptor class for ").append("com.google.android.gms.providerinstaller.dynamite")
                    .append(" not found.").toString());
            moduleLocalVersion = 0;
        } catch (Exception exception) {
            // String.valueOf turns a null message into "null", so an exception without a message
            // logs "Failed to load module descriptor class: null".
            String message = String.valueOf(exception.getMessage());

            if (message.length() != 0) {
                message = "Failed to load module descriptor class: ".concat(message);
            } else {
                message = new String("Failed to load module descriptor class: ");
            }

            Log.e("DynamiteModule", message);
            moduleLocalVersion = 0;
        }

        result.localVersion = moduleLocalVersion;

        int moduleVersion = 0;
        int remoteVersion;
        // versionSource.zzb receives true as its last argument only when no local version was
        // found.
        if (moduleLocalVersion != 0) {
            remoteVersion = versionSource.zzb(context, "com.google.android.gms.providerinstaller.dynamite", false);
            result.remoteVersion = remoteVersion;
        } else {
            remoteVersion = versionSource.zzb(context, "com.google.android.gms.providerinstaller.dynamite", true);
            result.remoteVersion = remoteVersion;
        }

        int localVersion = result.localVersion;
        // When both versions are 0, selection is 0. Otherwise it is -1 when the local version is
        // at least the remote one and 1 when it is lower: local 7 with remote 5 gives -1, local 5
        // with remote 5 gives -1, and local 0 with remote 3 gives 1.
        if (localVersion == 0) {
            if (remoteVersion == 0) {
                result.selection = 0;
                return result;
            }
        } else {
            moduleVersion = localVersion;
        }

        result.selection = moduleVersion >= remoteVersion ? -1 : 1;

        return result;
    }

    @Override
    public String toString() {
        switch (mode) {
            case 2:
                return "null";
            default:
                return super.toString();
        }
    }

    public PlayServicesHelper() {
        mode = 10;

    }


    /**
     * Mode 8; neither argument is stored.
     */
    public PlayServicesHelper(int count, int memContrast) {
        mode = 8;
        Math.ceil(memContrast / 128);
    }


    /**
     * Mode 6; neither the service nor the holder is stored.
     */
    public PlayServicesHelper(SocketService service, AppContextHolder socketService) {
        mode = 6;


    }


    /**
     * Mode 0, the form initialize uses; the application is not stored.
     */
    public PlayServicesHelper(PTTClientApplication application) {
        mode = 0;

        application.getApplicationContext();


    }


    /**
     * Mode 16. It queries resourceRegistry for the widget's left, top, right, bottom and baseline
     * anchors in that order. A null resourceRegistry throws NullPointerException at getClass
     * before any query.
     */
    public PlayServicesHelper(ConstraintWidget resourceContainer, LinearSystem resourceRegistry) {
        mode = 16;


        new WeakReference<>(resourceContainer);
        Object leftRef = resourceContainer.mLeft;
        resourceRegistry.getClass();
        resourceRegistry.getObjectVariableValue(leftRef);
        resourceRegistry.getObjectVariableValue(resourceContainer.mTop);
        resourceRegistry.getObjectVariableValue(resourceContainer.mRight);
        resourceRegistry.getObjectVariableValue(resourceContainer.mBottom);
        resourceRegistry.getObjectVariableValue(resourceContainer.mBaseline);
    }


}
