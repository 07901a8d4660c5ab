/*
 * Holds one value whose kind is fixed by a role code chosen in the constructor, and each method
 * casts that value to the type its role needs. Calling a method on a holder of another role
 * therefore fails with a ClassCastException. The profile database role stores per-id contact
 * labels and resolves display names, falling back to a dash-grouped id. Other roles persist
 * incoming key deliveries and broadcast them, load typefaces by best style match and cache their
 * families, commit input-method content to a view, and forward acks, QR results, contact picks,
 * drawer closes and cancellations. A static singleton, built lazily with application context,
 * serves the database role.
 */
package app.compat2;

import androidx.core.os.CancellationSignal;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontsContractCompat;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import app.compat.CompatUtils;
import app.core.SocketEventHandler2;
import app.core.TaskRunner;
import app.data.ContactEntry;
import app.data.MessageRecord;
import playservices.PlayServicesHelper;
import app.ui.ItemSelectListener;
import app.ui.SocketTask;

import android.animation.Animator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import io.socket.client.Ack;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jalrimex.android.pttclient.ContactPickerActivity;
import net.jalrimex.ptt.core.android.service.SocketService;

public class CompatHolder implements ItemSelectListener, AccessibilityViewCommand, Ack, CancellationSignal.OnCancelListener, com.budiyev.android.codescanner.DecodeCallback {
    /**
     * Shared database-role holder; it is assigned only inside the synchronized getInstance, so at
     * most one is created.
     */
    public static CompatHolder instance;
    // selects which of the roles this holder plays and what value holds
    public final int type;
    /**
     * Role-specific payload. Examples: a ProfileDatabaseHelper for role 0, a ConcurrentHashMap for
     * the font cache, a ContentInfo for role 7.
     */
    public Object value;

    /**
     * Generic constructor for roles whose payload is built by the caller, as the collection info
     * factories do for roles 11 and 12.
     */
    public CompatHolder(int roleType, Object initialValue) {
        this.type = roleType;
        this.value = initialValue;
    }

    /**
     * Role 28 keeps only the application context. Every other role code passed here gets a profile
     * database helper, which is also built on the application context.
     */
    public CompatHolder(Context context, int roleType) {
        this.type = roleType;
        switch (roleType) {
            case 28:
                this.value = context.getApplicationContext();
                return;
            default:
                this.value = new ProfileDatabaseHelper(context.getApplicationContext(), 0);
                return;
        }
    }

    /**
     * Role 18 wraps the IME content triple so commitContent can later read the content URI,
     * description and link URI from it.
     */
    public CompatHolder(Uri contentUri, ClipDescription clipDescription, Uri linkUri) {
        this.type = 18;
        this.value = new InputContentInfoCompat(contentUri, clipDescription, linkUri);
    }

    /**
     * Role 24 only configures the given snackbar behavior: fading starts at 0.1 and ends at 0.6 of
     * the swipe distance. The behavior object itself is not kept.
     */
    public CompatHolder(BaseTransientBottomBar.Behavior behavior) {
        this.type = 24;
        behavior.setStartAlphaSwipeDistance(0.1f);
        behavior.setEndAlphaSwipeDistance(0.6f);
        behavior.setSwipeDirection(0);
    }

    public CompatHolder(ContentInfo contentInfo) {
        this.type = 7;
        // getClass() throws NullPointerException on a null argument, so a null ContentInfo fails
        // here rather than later in getClip or getFlags.
        contentInfo.getClass();
        this.value = (ContentInfo) contentInfo;
    }

    /**
     * Gets an empty concurrent map: TypefaceCompat's font families keyed by native typeface handle.
     */
    public CompatHolder(int roleType) {
        this.type = roleType;
        // createTypefaceFromFamily writes to this map from whatever thread loads a font, so a
        // concurrent map is used.
        this.value = new ConcurrentHashMap();
    }

    public CompatHolder(Runnable listenerHost) {
        this.type = 8;
        // Role 8 starts with an empty copy-on-write list, which can be iterated while other
        // threads add or remove entries.
        this.value = new CopyOnWriteArrayList();
        new HashMap();
    }

    public CompatHolder(byte[] data) {
        this.type = 6;
        int length = data.length;
        // The array is copied, so later writes to the caller's array do not change what this
        // holder stores.
        byte[] dataCopy = new byte[length];
        this.value = dataCopy;
        System.arraycopy(data, 0, dataCopy, 0, length);
    }

    public CompatHolder(WindowInsetsController windowInsetsController) {
        this.type = 10;
        // The platform controller can only be wrapped on API 30 and up. Older versions get a
        // PlayServicesHelper(3) instead.
        if (Build.VERSION.SDK_INT >= 30) {
            this.value = WindowInsetsControllerCompat.toWindowInsetsControllerCompat(windowInsetsController);
        } else {
            this.value = new PlayServicesHelper(3);
        }
    }

    public CompatHolder(Window window) {
        this.type = 10;
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 30 and up the window's own insets controller is wrapped. From API 20 through 29
        // the controller is built from the window and its decor view, and below API 20 the holder
        // falls back to PlayServicesHelper(3).
        if (sdkInt >= 30) {
            WindowInsetsControllerCompat controller = WindowInsetsControllerCompat.toWindowInsetsControllerCompat(window.getInsetsController());
            this.value = controller;
            return;
        }
        if (sdkInt >= 26) {
            this.value = new WindowInsetsControllerCompat(window, window.getDecorView());
            return;
        }
        if (sdkInt >= 23) {
            this.value = new WindowInsetsControllerCompat(window, window.getDecorView());
        } else if (sdkInt >= 20) {
            this.value = new WindowInsetsControllerCompat(window, window.getDecorView());
        } else {
            this.value = new PlayServicesHelper(3);
        }
    }

    /**
     * Debug trace only; nothing else is done with a rejected key share.
     */
    public static void logKeyShareRejected(String senderDni, String reason) {
        Log.d("SocketService", "key_share_delivery rejected senderDni=" + senderDni + " reason=" + reason);
    }

    // Picks the entry whose weight and italic flag come closest to the requested style.
    public static Object selectBestMatch(Object[] items, int style, PlayServicesHelper scorer) {
        // Bit 0 of style selects bold, meaning weight 700 instead of 400, and bit 1 selects
        // italic.
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean italic = (style & 2) != 0;
        Object best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Object item : items) {
            // Weight distance counts double and an italic mismatch adds 1, so weight outranks
            // slant. Example: style 3 targets 700 italic; weight 600 upright scores 100*2+1=201,
            // while weight 700 italic scores 0.
            int score = Math.abs(scorer.getWeight(item) - targetWeight) * 2 + (scorer.isItalic(item) == italic ? 0 : 1);
            // The comparison is strict, so on a tie the earlier item wins. An empty array returns
            // null.
            if (best == null || bestScore > score) {
                best = item;
                bestScore = score;
            }
        }
        return best;
    }

    // Groups a 16 character id as four dash separated blocks.
    public static String formatDni(String dni) {
        // A null id yields an empty string, so display names are never null.
        if (dni == null) {
            return "";
        }
        if (dni.length() != 16) {
            return dni;
        }
        // Example: "1234567890ABCDEF" becomes "1234-5678-90AB-CDEF". Any length other than 16 is
        // returned unchanged.
        return dni.substring(0, 4) + "-" + dni.substring(4, 8) + "-" + dni.substring(8, 12) + "-" + dni.substring(12, 16);
    }

    /**
     * Synchronized, so concurrent first calls cannot build two database helpers. Later calls
     * ignore the context argument.
     */
    public static synchronized CompatHolder getInstance(Context context) {
        if (instance == null) {
            instance = new CompatHolder(context, 0);
        }
        return instance;
    }

    public static long getNativeInstance(Typeface typeface) {
        if (typeface == null) {
            return 0L;
        }
        try {
            // Reads the hidden native_instance field by reflection. If the field is missing or
            // inaccessible, the error is logged and 0 is returned, the same value as for a null
            // typeface.
            Field declaredField = Typeface.class.getDeclaredField("native_instance");
            declaredField.setAccessible(true);
            return ((Number) declaredField.get(typeface)).longValue();
        } catch (NoSuchFieldException e5) {
            Log.e("TypefaceCompatBaseImpl", "Could not retrieve font from family.", e5);
            return 0L;
        } catch (IllegalAccessException e5) {
            Log.e("TypefaceCompatBaseImpl", "Could not retrieve font from family.", e5);
            return 0L;
        }
    }

    public static CompatHolder obtainCollectionInfo(int rowCount, int columnCount, int selectionMode) {
        // The selection-mode overload exists only from API 21. Below that, selectionMode is
        // dropped. The collection is always reported as not hierarchical.
        if (Build.VERSION.SDK_INT >= 21) {
            return new CompatHolder(11, AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, false, selectionMode));
        }
        return new CompatHolder(11, AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, false));
    }

    public static CompatHolder obtainCollectionItemInfo(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean heading, boolean selected) {
        // The selected flag needs API 21. Older versions ignore it.
        if (Build.VERSION.SDK_INT >= 21) {
            return new CompatHolder(12, AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, heading, selected));
        }
        return new CompatHolder(12, AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, heading));
    }

    public void onKeyDeliveryReceived(String peerDni, String keyId) {
        // This cast sits outside the try, so a holder without a SocketTask whose target is a
        // SocketEventHandler2 throws to the caller instead of being logged.
        SocketService socketService = ((SocketEventHandler2) ((SocketTask) this.value).target).service;
        try {
            // The same random id goes into the stored record and into the broadcast, so receivers
            // can look up exactly this row.
            String messageId = UUID.randomUUID().toString();
            MessageRecord record = new MessageRecord();
            record.direction = 0;
            record.body = keyId;
            record.iv = "";
            // Stored in seconds, not milliseconds.
            record.timestamp = System.currentTimeMillis() / 1000L;
            record.setPeer(peerDni);
            // The thread id is derived only from the peer id's hash, so every message with one
            // peer lands in the same thread.
            record.threadId = Math.abs(peerDni.hashCode());
            record.readIndicator = 0;
            record.msgType = "key_delivery";
            record.priority = 0;
            record.msgId = messageId;
            record.keyEnvelope = "";
            record.status = 1;
            socketService.messageStore.insert(record);
            Intent intent = new Intent("sdm_new_message");
            intent.putExtra("peerDni", peerDni);
            intent.putExtra("msgid", messageId);
            socketService.broadcastIntent(intent);
            Log.d("SocketService", "onKeyDeliveryReceived: from=" + peerDni + " keyId=" + keyId);
        } catch (Exception e5) {
            // Failures in storing or broadcasting are logged and swallowed, so the socket callback
            // never sees them.
            Log.e("SocketService", "onKeyDeliveryReceived error", e5);
        }
    }

    public synchronized void saveContactLabel(String dni, String label) {
        SQLiteDatabase writableDatabase = ((ProfileDatabaseHelper) this.value).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("dni", dni);
        // Null and empty labels are both stored as SQL NULL. getGlobalLabel then returns null and
        // getDisplayName falls back to the formatted id.
        if (label == null || label.length() == 0) {
            contentValues.putNull("label");
        } else {
            contentValues.put("label", label);
        }
        contentValues.put("updated_at", Long.valueOf(System.currentTimeMillis() / 1000));
        // Conflict algorithm 5 is CONFLICT_REPLACE: a row that breaks a table constraint is
        // replaced instead of the insert failing.
        writableDatabase.insertWithOnConflict("dni_contacts_global", null, contentValues, 5);
    }

    public synchronized String getDisplayName(String dni) {
        // This call re-enters the same monitor, which is allowed because Java locks are reentrant.
        // Example: with no label, "ABCDABCDABCDABCD" displays as "ABCD-ABCD-ABCD-ABCD".
        String label = getGlobalLabel(dni);
        if (label != null && label.length() > 0) {
            return label;
        }
        return formatDni(dni);
    }

    public boolean performAction(int i5, int i6, Bundle bundle) {
        return false;
    }

    public ClipData getClip() {
        ClipData clip;
        // Role 7 only: the value must be the platform ContentInfo set by its constructor.
        clip = ((ContentInfo) this.value).getClip();
        return clip;
    }

    public synchronized String getGlobalLabel(String dni) {
        // Only the first matching row is read. Returning null covers both a missing row and a
        // stored NULL label.
        Cursor query = ((ProfileDatabaseHelper) this.value).getReadableDatabase().query("dni_contacts_global", new String[]{"label"}, "dni = ?", new String[]{dni}, null, null, null);
        try {
            if (!query.moveToFirst()) {
                return null;
            }
            int columnIndex = query.getColumnIndex("label");
            if (query.isNull(columnIndex)) {
                return null;
            }
            return query.getString(columnIndex);
        } finally {
            // The finally closes the cursor on every return path.
            query.close();
        }
    }

    public AccessibilityNodeInfoCompat getFontRequestWorker(int i5) {
        return null;
    }

    public ContentInfo getWrapped() {
        return (ContentInfo) this.value;
    }

    public int getFlags() {
        int flags;
        flags = ((ContentInfo) this.value).getFlags();
        return flags;
    }

    public synchronized String getGroupLabel(String systemId, String groupId) {
        if (groupId == null) {
            // A null group is matched as the empty string, because a null selection argument
            // cannot be bound to the query.
            groupId = "";
        }
        Cursor query = ((ProfileDatabaseHelper) this.value).getReadableDatabase().query("group_contacts_system", new String[]{"label"}, "system_id = ? AND group_id = ?", new String[]{systemId, groupId}, null, null, null);
        try {
            if (!query.moveToFirst()) {
                return null;
            }
            int columnIndex = query.getColumnIndex("label");
            if (query.isNull(columnIndex)) {
                return null;
            }
            return query.getString(columnIndex);
        } finally {
            query.close();
        }
    }

    /**
     * Role for ack forwarding: the socket acknowledgement arguments go unchanged to the
     * TaskRunner's callback, which must itself be an Ack.
     */
    @Override
    public void call(Object... args) {
        ((Ack) ((TaskRunner) this.value).callback).call(args);
    }

    @Override
    public void onDecoded(com.google.zxing.Result result) {
        // Type 5: the QR scanner's decode callback. The result goes to the activity on its UI thread.
        ((android.app.Activity) this.value).runOnUiThread(new SocketTask(result, this, 1));
    }

    @Override
    public void onItemSelected(ContactEntry pickedContact) {
        int pickerMode = ContactPickerActivity.pickerMode;
        ContactPickerActivity activity = (ContactPickerActivity) this.value;
        // Only kind 1 opens a conversation, using the entry's value as the peer. Any other kind
        // shows a long toast and does nothing else.
        if (pickedContact.kind == 1) {
            activity.openConversation(pickedContact.value);
            return;
        }
        Toast.makeText(activity,
                "Group messaging is not yet available. Select an individual contact to send a direct message.", 1)
                .show();
    }

    public int getSource() {
        int source;
        source = ((ContentInfo) this.value).getSource();
        return source;
    }

    /**
     * Cancellation jumps the held animator to its end state with end() rather than stopping it in
     * place.
     */
    @Override
    public void onCancel() {
        ((Animator) this.value).end();
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        DrawerLayout drawerLayout = (DrawerLayout) this.value;
        // Lock mode 2 is LOCK_MODE_LOCKED_OPEN, so a drawer locked open is never closed. Returning
        // false tells the accessibility framework that the action was not handled.
        if (drawerLayout.isDrawerOpen(view) && drawerLayout.getDrawerLockMode(view) != 2) {
            drawerLayout.closeDrawer(view);
            return true;
        }
        return false;
    }

    public Typeface createTypefaceFromFontInfo(Context context, FontsContractCompat.FontInfo[] fontRequestResultArr, int style) {
        Uri uri;
        // An empty font list yields null before any selection is tried.
        if (fontRequestResultArr.length < 1) {
            return null;
        }
        FontsContractCompat.FontInfo bestFontInfo = findBestFontInfo(fontRequestResultArr, style);
        uri = bestFontInfo.getUri();
        InputStream openInputStream = null;
        try {
            openInputStream = context.getContentResolver().openInputStream(uri);
            // A failure to open the URI returns null rather than throwing. The stream is closed in
            // every case by the finally below.
            return createTypefaceFromStream(context, openInputStream);
        } catch (IOException unused) {
            return null;
        } finally {
            TypefaceCompatUtil.closeQuietly(openInputStream);
        }
    }

    /**
     * Typeface can only be built from a file path here, so the stream is first copied into a
     * temporary file.
     */
    public Typeface createTypefaceFromStream(Context context, InputStream inputStream) {
        File createTempFontFile = CompatUtils.createTempFontFile(context);
        if (createTempFontFile == null) {
            return null;
        }
        try {
            if (CompatUtils.copyStreamToFile(createTempFontFile, inputStream)) {
                // The typeface is created before the finally deletes the temporary file. A failed
                // copy or a RuntimeException from the loader yields null.
                return Typeface.createFromFile(createTempFontFile.getPath());
            }
            return null;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            createTempFontFile.delete();
        }
    }

    public Typeface createTypefaceFromResource(Context context, Resources resources, int resourceId, String str, int i6) {
        File createTempFontFile = CompatUtils.createTempFontFile(context);
        if (createTempFontFile == null) {
            return null;
        }
        try {
            // Same temporary-file steps as createTypefaceFromStream, but the bytes come from a
            // font resource. The string and last int arguments are not used.
            if (CompatUtils.copyResourceToFile(createTempFontFile, resources, resourceId)) {
                return Typeface.createFromFile(createTempFontFile.getPath());
            }
            return null;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            createTempFontFile.delete();
        }
    }

    public FontsContractCompat.FontInfo findBestFontInfo(FontsContractCompat.FontInfo[] fontRequestResultArr, int style) {
        // Uses the shared weight and italic scoring, with PlayServicesHelper(1) reading each
        // FontInfo.
        return (FontsContractCompat.FontInfo) selectBestMatch(fontRequestResultArr, style, new PlayServicesHelper(1));
    }

    public boolean commitContent(CompatHolder compatHolder, int flags, Bundle bundle) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Flag bit 1 asks for a read grant on the content URI. This only applies on API 25 and up;
        // if the grant fails, nothing is delivered and false is returned.
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                ((InputContentInfoCompat) compatHolder.value).requestPermission();
            } catch (Exception e5) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e5);
                return false;
            }
            InputContentInfo inputContentInfo = (InputContentInfo) ((InputContentInfoCompat) compatHolder.value).unwrap();
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                // The caller's extras are copied before the content info is added, so the caller's
                // bundle is not modified.
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
        }
        // compatHolder must hold an InputContentInfoCompat, and this holder must hold the
        // view that receives the content.
        InputContentInfoCompat inputContentInfoImpl = (InputContentInfoCompat) compatHolder.value;
        ClipData clipData = new ClipData(inputContentInfoImpl.getDescription(), new ClipData.Item(inputContentInfoImpl.getContentUri()));
        // Source 2 is ContentInfoCompat.SOURCE_INPUT_METHOD.
        ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clipData, 2);
        builder.setLinkUri(inputContentInfoImpl.getLinkUri());
        builder.setExtras(bundle);
        ContentInfoCompat content = builder.build();
        // performReceiveContent returns whatever the view did not consume, so null means
        // everything was accepted and the result is true.
        return ViewCompat.performReceiveContent((View) this.value, content) == null;
    }

    public Typeface createTypefaceFromFamily(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry fontFamilyEntry, Resources resources, int style) {
        // An empty entry list makes selectBestMatch return null, and then no typeface is created.
        FontResourcesParserCompat.FontFileResourceEntry preferenceItem = (FontResourcesParserCompat.FontFileResourceEntry) selectBestMatch(fontFamilyEntry.getEntries(), style, new PlayServicesHelper(1));
        if (preferenceItem == null) {
            return null;
        }
        int resourceId = preferenceItem.getResourceId();
        Typeface typeface = TypefaceCompat.createFromResourcesFontFile(context, resources, resourceId, preferenceItem.getFileName(), style);
        long nativeInstance = getNativeInstance(typeface);
        // A handle of 0 means the typeface was null or could not be read, so nothing is cached.
        // Otherwise the family is stored under the handle for later lookups; the holder must be in
        // the map role.
        if (nativeInstance != 0) {
            ((ConcurrentHashMap) this.value).put(nativeInstance, fontFamilyEntry);
        }
        return typeface;
    }

    public AccessibilityNodeInfoCompat getTypefaceWorker(int i5) {
        return null;
    }

    @Override
    public String toString() {
        // Only role 7 prints its wrapped ContentInfo. Every other role uses the default Object
        // form.
        switch (type) {
            case 7:
                return "ContentInfoCompat{" + (ContentInfo) value + "}";
            default:
                return super.toString();
        }
    }
}
