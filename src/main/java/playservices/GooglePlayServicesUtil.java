/*
 * Checks whether Google Play services can be used by the app; it throws when they can't and
 * returns normally only when the final error code is 0. checkAvailability runs three stages in
 * order. A manifest stage reads the app's com.google.android.gms.version metadata once into
 * MetadataCache, sharing it under MetadataCache.lock, and compares it with
 * GOOGLE_PLAY_SERVICES_VERSION_CODE. A package stage computes an error code from the installed
 * Play Store and Play services packages. A resolution stage picks an intent for that code and
 * throws.
 */
package playservices;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesIncorrectManifestValueException;
import com.google.android.gms.common.GooglePlayServicesMissingManifestValueException;

import support.EventMessageFactory;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import gms.MetadataCache;
import gms.RequestCodes;
import wrappers.ApplicationContextHolder;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.R;

public final class GooglePlayServicesUtil {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE;

    public static final GooglePlayServicesUtil INSTANCE;

    /**
     * Manifest problems throw the unchecked missing or incorrect manifest value exceptions. Any
     * other nonzero error throws PlayServicesNotAvailableException when an intent was built, and
     * PlayServicesResolutionException when none was.
     */
    public static void checkAvailability(PTTClientApplication appContext) throws PlayServicesResolutionException, PlayServicesNotAvailableException {
        AtomicBoolean flag = FlagHolder.flag;
        INSTANCE.getClass();

        try {
            // Reading one string resource only probes whether the library resources are packaged;
            // a failure is logged and the check continues.
            appContext.getResources().getString(R.string.text_empty);
        } catch (Throwable ex) {
            Log.e("GooglePlayServicesUtil",
                    "The Google Play services resources were not found. Check your project configuration to ensure that the resources are included.");
        }

        // The manifest stage is skipped when the app is the Play services package itself or while
        // FlagHolder.flag is set.
        if (!"com.google.android.gms".equals(appContext.getPackageName()) &&
                !FlagHolder.flag.get()) {
            Object source = MetadataCache.lock;

            synchronized (source) {
                // loaded is set before the lookup, so a failed or empty metadata read is not
                // retried on later calls.
                if (!MetadataCache.loaded) {
                    MetadataCache.loaded = true;
                    String packageName = appContext.getPackageName();
                    ApplicationContextHolder holder = ApplicationContextHolder.from(appContext);
                    try {
                        Bundle metadata = ((Context) holder.context).getPackageManager().getApplicationInfo(
                                packageName, 128).metaData;
                        if (metadata != null) {
                            metadata.getString("com.google.app.id");
                            MetadataCache.versionCode = metadata.getInt("com.google.android.gms.version");
                        }
                    } catch (PackageManager.NameNotFoundException ex) {
                        Log.wtf("MetadataValueReader", "This should never happen.", ex);
                    }
                }
            }

            // 0 is also what Bundle.getInt returns for a missing key, and it throws the
            // missing-value exception. Any other value must equal 12451000 exactly: for example,
            // 12451001 throws the incorrect-value exception carrying 12451001.
            int gmsPkgVersion = MetadataCache.versionCode;
            if (gmsPkgVersion == 0) {
                throw new GooglePlayServicesMissingManifestValueException();
            }

            if (gmsPkgVersion !=
                    12451000) {
                throw new GooglePlayServicesIncorrectManifestValueException(gmsPkgVersion);
            }
        }

        // the Play Store is only checked on devices that are neither wearables nor IoT/embedded
        boolean checkPlayStore;
        if (!EventMessageFactory.isWearable(appContext)) {
            // The IoT/embedded answer is cached in a static field after the first query, so later
            // calls skip both feature lookups.
            if (EventMessageFactory.isIotOrEmbedded == null) {
                EventMessageFactory.isIotOrEmbedded = appContext.getPackageManager().hasSystemFeature("android.hardware.type.iot") || appContext.getPackageManager().hasSystemFeature("android.hardware.type.embedded");
            }
            checkPlayStore = !EventMessageFactory.isIotOrEmbedded;
        } else {
            checkPlayStore = false;
        }

        String packageName = appContext.getPackageName();
        PackageManager packageManager = appContext.getPackageManager();
        Intent playServicesIntent = null;
        // Starts at 9, which is the code left in place when the Play Store is missing or any
        // signature check fails; later steps overwrite it.
        int errorCode = 9;

        // Breaking out of packageCheck keeps whatever errorCode holds. Breaking out of the inner
        // gmsMissing block falls through and sets errorCode to 1.
        packageCheck:
        {
            PackageInfo playStoreInfo;

            if (checkPlayStore) {
                try {
                    playStoreInfo = packageManager.getPackageInfo("com.android.vending", 8256);
                } catch (PackageManager.NameNotFoundException ex) {
                    Log.w("GooglePlayServicesUtil",
                            String.valueOf(packageName).concat(" requires the Google Play Store, but it is missing."));
                    break packageCheck;
                }
            } else {
                playStoreInfo = null;
            }

            gmsMissing:
            {
                PackageInfo gmsInfo;
                try {
                    gmsInfo = packageManager.getPackageInfo("com.google.android.gms", 64);
                } catch (PackageManager.NameNotFoundException ex) {
                    Log.w("GooglePlayServicesUtil",
                            String.valueOf(packageName).concat(" requires Google Play services, but they are missing."));
                    break gmsMissing;
                }

                PlayServicesHelper.initialize(appContext); // ensures instance creation
                if (!PlayServicesHelper.isGoogleSigned(gmsInfo)) {
                    Log.w("GooglePlayServicesUtil",
                            String.valueOf(packageName).concat(" requires Google Play services, but their signature is invalid."));
                    break packageCheck;
                }

                if (checkPlayStore) {
                    // playStoreInfo is non-null here because checkPlayStore was true and its
                    // lookup succeeded.
                    MetadataCache.checkNotNull(playStoreInfo);
                    if (!PlayServicesHelper.isGoogleSigned(playStoreInfo)) {
                        Log.w("GooglePlayServicesUtil",
                                String.valueOf(packageName).concat(" requires Google Play Store, but its signature is invalid."));
                        break packageCheck;
                    }
                }

                // Only the first signature of each package is compared.
                if (checkPlayStore && playStoreInfo != null && !playStoreInfo.signatures[0].equals(gmsInfo.signatures[0])) {
                    Log.w("GooglePlayServicesUtil",
                            String.valueOf(packageName).concat(" requires Google Play Store, but its signature doesn't match that of Google Play services."));
                    break packageCheck;
                }

                int gmsVersionCode = gmsInfo.versionCode;
                // Dividing by 1000 drops the last three digits before comparing with 11925.
                // versionCode 11925000 gives 11925 and passes, while 11924999 gives 11924 and
                // yields error 2. A versionCode of -1 stays -1 and also fails.
                int actualGmsVersion = gmsVersionCode != -1 ? gmsVersionCode / 1000 : -1;
                int currentVersion = 11925;

                if (actualGmsVersion < currentVersion) {
                    int length = String.valueOf(packageName).length();
                    Log.w("GooglePlayServicesUtil", (new StringBuilder(length + 82)).append("Google Play services out of date for ").append(packageName).append(".  Requires ").append(11925000).append(" but found ").append(gmsVersionCode).toString());
                    errorCode = 2;
                    break packageCheck;
                }

                ApplicationInfo gmsAppInfo = gmsInfo.applicationInfo;
                // When the package info carries no ApplicationInfo it is fetched separately; if
                // that lookup fails, the result is error 1, as for a missing package.
                if (gmsAppInfo == null) {
                    try {
                        gmsAppInfo = packageManager.getApplicationInfo("com.google.android.gms", 0);
                    } catch (PackageManager.NameNotFoundException ex) {
                        Log.wtf("GooglePlayServicesUtil",
                                String.valueOf(packageName).concat(" requires Google Play services, but they're missing when getting application info."),
                                ex);
                        break gmsMissing;
                    }
                }

                // Only a present, correctly signed, new-enough package yields 0, and only if it is
                // enabled; a disabled one yields 3.
                errorCode = gmsAppInfo.enabled ? 0 : 3;
                break packageCheck;
            }

            errorCode = 1;
        }

        boolean updating;

        // updating becomes true for error 18. For error 1 it becomes true when an install session
        // for Play services exists, or, failing that, when the package's application info reports
        // enabled. An exception while listing sessions makes it false without the second lookup,
        // and every other code leaves it false.
        updateCheck:
        {
            if (errorCode != 18) {
                if (errorCode == 1) {
                    notUpdating:
                    {
                        sessionsChecked:
                        {
                            if (Build.VERSION.SDK_INT >= 21) {
                                List<PackageInstaller.SessionInfo> sessions;
                                try {
                                    PackageManager pm = appContext.getPackageManager();
                                    PackageInstaller installer = pm.getPackageInstaller();
                                    sessions = installer.getAllSessions();
                                } catch (Exception ex) {
                                    break notUpdating;
                                }

                                Iterator<PackageInstaller.SessionInfo> iterator = sessions.iterator();

                                // Stops at the first session whose app package is Play services;
                                // running out of sessions moves on to the application-info lookup.
                                do {
                                    if (!iterator.hasNext()) {
                                        break sessionsChecked;
                                    }
                                } while (!"com.google.android.gms".equals(iterator.next().getAppPackageName()));

                                updating = true;
                                break updateCheck;
                            }
                        }

                        PackageManager pm = appContext.getPackageManager();

                        try {
                            updating = pm.getApplicationInfo("com.google.android.gms", 8192).enabled;
                            break updateCheck;
                        } catch (PackageManager.NameNotFoundException ex) {
                            // not installed at all
                        }
                    }

                    updating = false;
                } else {
                    updating = false;
                }
            } else {
                updating = true;
            }
        }

        // Replacing the code with 18 means a missing package that is being installed gets no store
        // intent and ends in PlayServicesResolutionException.
        if (updating) {
            errorCode = 18;
        }

        if (errorCode != 0) {
            INSTANCE.getClass();
            Uri storeUri;

            // Codes 1 and 2 get a Play Store or wearable update intent, and code 3 gets the Play
            // services app-details settings screen. Any other code, such as 9 or 18, leaves the
            // intent null.
            if (errorCode != 1 && errorCode != 2) {
                if (errorCode == 3) {
                    int requestCode = RequestCodes.value;
                    storeUri = Uri.fromParts("package", "com.google.android.gms", (String) null);
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(storeUri);
                    playServicesIntent = intent;
                }
            } else if (!EventMessageFactory.isWearable(appContext)) {
                // Builds the campaign referrer. For package a.b with versionCode 7 it reads
                // gcore_12451000-e-a.b-7, and it ends in a bare dash if the app's own package info
                // can't be found.
                StringBuilder sb = new StringBuilder("gcore_");
                sb.append(INSTANCE.GOOGLE_PLAY_SERVICES_VERSION_CODE)
                        .append("-");
                if (!TextUtils.isEmpty("e")) {
                    sb.append("e");
                }

                sb.append("-").append(appContext.getPackageName()).append("-");

                try {
                    ApplicationContextHolder holder = ApplicationContextHolder.from(appContext);
                    String ownPackageName = appContext.getPackageName();
                    PackageInfo pkg = ((Context) holder.context).getPackageManager().getPackageInfo(ownPackageName, 0);
                    sb.append(pkg.versionCode);
                } catch (PackageManager.NameNotFoundException nnfe) {
                    // ignored
                }

                String referrer = sb.toString();
                int requestCode = RequestCodes.value;
                Intent marketIntent = new Intent("android.intent.action.VIEW");
                Uri.Builder builder = Uri.parse("market://details").buildUpon()
                        .appendQueryParameter("id", "com.google.android.gms");

                if (!TextUtils.isEmpty(referrer)) {
                    builder.appendQueryParameter("pcampaignid", referrer);
                }

                marketIntent.setData(builder.build());
                // Restricting the intent to the Play Store package means only that app can handle
                // the market link.
                marketIntent.setPackage("com.android.vending");
                marketIntent.addFlags(524288);
                playServicesIntent = marketIntent;
            } else {
                int requestCode = RequestCodes.value;
                Intent wearIntent = new Intent("com.google.android.clockwork.home.UPDATE_ANDROID_WEAR_ACTION");
                wearIntent.setPackage("com.google.android.wearable.app");
                playServicesIntent = wearIntent;
            }

            Log.e("GooglePlayServicesUtil", (new StringBuilder(57)).append("GooglePlayServices not available due to error ").append(errorCode).toString());

            // The intent is not passed to either exception; only whether it is null decides which
            // one is thrown.
            if (playServicesIntent == null) {
                throw new PlayServicesResolutionException();
            } else {
                throw new PlayServicesNotAvailableException();
            }
        }
    }

    static {
        // Touching FlagHolder.flag runs FlagHolder's static initializer before the constants here
        // are set.
        AtomicBoolean flag = FlagHolder.flag;
        GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
        INSTANCE = new GooglePlayServicesUtil();
    }
}
