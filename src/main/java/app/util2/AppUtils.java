package app.util2;

import androidx.appcompat.widget.TintTypedArray;

import androidx.core.view.ViewCompat;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapePath;

import com.google.zxing.NotFoundException;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.provider.FontRequest;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.navigation.NavController;

import keyinfo.PqKeyCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import net.jalrimex.android.pttclient.MenuActivity;
import net.jalrimex.android.pttclient.R;

import keyinfo.PqDeviceKeys;
import C2.Logger;
import D2.Digest;
import D2.KeccakSponge;
import W2.LengthLimitedDigest;
import dilithium.DilithiumPrivateKeyParams;
import kyber.KyberPrivateKeyParams;
import app.compat.CompatUtils;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.PerspectiveTransform;
import app.store.ActivityLogEntry;
import playservices.PlayServicesHelper;
import app.asn1.ObjectIdentifier;
import z2.DigestOids;

/**
 * A subclass must supply every abstract method before it can be instantiated. The static helpers
 * below use no instance state, so they are called as AppUtils.name(...) without any instance.
 */
public abstract class AppUtils {
    public abstract short adjustShortValue(short input);

    public abstract void applyTypeface(Typeface typeface, boolean fontVariation);

    public abstract TransformationMethod applyTransformationMethod(TransformationMethod method);

    public abstract InputFilter[] applyInputFilters(InputFilter[] filters);

    public abstract boolean canScrollView(View view, int direction);

    public abstract Intent createIntent(Object command);

    public abstract void clearCache();

    public abstract void dismiss();

    public abstract void invalidateState();

    public abstract void refreshLayout();

    public abstract void reportError(Throwable e);

    public abstract void resetState();

    public abstract void setEllipsizeEnabled(boolean enabled);

    public abstract void setNavigationEnabled(boolean enabled);

    public abstract void setShadowVisible(boolean visible);

    public abstract boolean handleKeyEvent(int offset, KeyEvent event);

    /**
     * Concrete default used when a subclass does not override it: reports false for every key
     * event.
     */
    public boolean onKeyPress(KeyEvent event) {
        return false;
    }

    public int getItemCount() {
        return 0;
    }

    public abstract int computeVerticalOffset(View view, int offset);

    public abstract void setAnimated(boolean animated);

    public abstract void setEnabledState(boolean enabled);

    public abstract void setInteractive(boolean interactive);

    public abstract void setMaxLines(int maxLines);

    public abstract void setMinimumHeightPx(int heightPx);

    public abstract void onViewDragged(ShapePath chipResources, float dx, float dy);

    public abstract void setSelectedIndex(int index);

    public abstract void setPopupBackground(Drawable drawable);

    public abstract void setHint(CharSequence hint);

    public abstract void setSupportText(CharSequence supportText);

    public abstract int getViewCount();

    public abstract Context getContext();

    public abstract View findViewByIndex(int index);

    public abstract boolean isBoldEnabled();

    public abstract boolean isExpanded();

    public abstract boolean isReady();

    public abstract short combineShorts(short first, short second);

    public abstract int computeHorizontalOffset(View view, int offset);

    public abstract void onViewReleased(View view, float xVelocity, float yVelocity);

    public int getViewPosition(View view) {
        return 0;
    }

    public boolean isActive() {
        return false;
    }

    public void onDetach() {
    }

    public void onLayoutChanged(int layoutType, int x) {
    }

    public void onStart() {
    }

    public void onChildRemoved(View view, int index) {
    }

    public abstract Object handleActivityResult(int resultCode, Intent data);

    public abstract void onViewPositionChanged(View view, int x, int y);

    public boolean isFullscreen() {
        return false;
    }

    public boolean hasContent() {
        return false;
    }

    /**
     * Null or empty input gives "". Input longer than 16 characters is cut to its first 16.
     * Exactly 16 characters become four dash-separated groups of four.
     */
    public static String formatUuid(String uuid) {
        String value = uuid;
        if (value == null || value.length() == 0) {
            return "";
        }
        // Truncating before the length checks makes a 20-character input format exactly like its
        // first 16 characters, so "0123456789abcdefXYZW" becomes "0123-4567-89ab-cdef".
        if (value.length() > 16) {
            value = value.substring(0, 16);
        }
        if (value.length() == 16) {
            StringBuilder append = new StringBuilder().append(value.substring(0, 4)).append("-").append(value.substring(4, 8)).append("-").append(value.substring(8, 12));
            return append.append("-").append(value.substring(12, 16)).toString();
        }
        // Five characters or fewer need no dashes, because the first group holds up to five.
        if (value.length() <= 5) {
            return value;
        }
        // first group of five characters, then dash-separated groups of four
        StringBuilder builder = new StringBuilder(value.length() + 4);
        int length = value.length();
        int min = Math.min(5, length);
        builder.append(value, 0, min);
        int start = min;
        // Each pass adds a dash and up to four characters. For "abcdefghijk" (11 characters) the
        // first five give "abcde", then "fghi" and "jk" follow, producing "abcde-fghi-jk".
        while (start < length) {
            builder.append('-');
            int remaining = length - start;
            int end = Math.min(4, remaining) + start;
            builder.append(value, start, end);
            start = end;
        }
        return builder.toString();
    }

    /**
     * Runs the same search as findNavController, but a view with no controller on itself or any
     * ancestor raises IllegalStateException instead of returning null.
     */
    public static NavController findNavControllerOrThrow(View view) {
        NavController controller = findNavController(view);
        if (controller != null) {
            return controller;
        }
        throw new IllegalStateException("View " + view + " does not have a NavController set");
    }

    public static NavController findActivityNavController(MenuActivity activity) {
        View viewById;
        int i = Build.VERSION.SDK_INT;
        // From API 28, requireViewById throws by itself when the id is missing. Older releases use
        // findViewById, so the missing case is turned into the same kind of
        // IllegalArgumentException by hand.
        if (i >= 28) {
            viewById = activity.requireViewById(R.id.nav_host_fragment);
        } else {
            viewById = activity.findViewById(R.id.nav_host_fragment);
            if (viewById == null) {
                throw new IllegalArgumentException("ID does not reference a View inside this Activity");
            }
        }
        // The search starts at the host view and walks upward, so a controller tagged on the host
        // or on any of its ancestors is accepted.
        NavController controller = findNavController(viewById);
        if (controller != null) {
            return controller;
        }
        throw new IllegalStateException("Activity " + activity + " does not have a NavController set on 2131296625");
    }

    /**
     * Returns the first controller found in the nav_controller_view_tag tag while walking from
     * startView up through its parents. The tag may hold the controller directly or inside a
     * WeakReference; a cleared reference or any other tag value counts as no controller and the
     * walk goes on. Returns null once the parent is not a View, for example at the top of the
     * hierarchy or for a view whose parent is null.
     */
    public static NavController findNavController(View startView) {
        NavController controller;
        View view = startView;
        while (view != null) {
            Object tag = view.getTag(R.id.nav_controller_view_tag);
            if (tag instanceof WeakReference) {
                controller = (NavController) ((WeakReference) tag).get();
            } else {
                controller = tag instanceof NavController ? (NavController) tag : null;
            }
            if (controller != null) {
                return controller;
            }
            ViewParent parent = view.getParent();
            View next = null;
            if (parent instanceof View) {
                next = (View) parent;
            }
            view = next;
        }
        return null;
    }

    /**
     * Chooses the identifier to show for a log entry, preferring a 16-character string over the
     * plain entry number.
     */
    public static String getDeviceIdentifier(ActivityLogEntry entry, String localUserId) {
        try {
            // When direction is positive, entry.getValue() is used if it has exactly 16
            // characters; otherwise entry.number is returned as text.
            if (entry.direction > 0) {
                if (entry.getValue() != null && entry.getValue().length() == 16) {
                    return entry.getValue();
                }
                return String.valueOf(entry.number);
            }
            // For call type "P" in either case, the text is stripped to its digits. The result is
            // used only when exactly 16 digits remain, so "1234-5678-9012-3456" yields
            // "1234567890123456".
            if (entry.callType != null && entry.callType.equalsIgnoreCase("P")) {
                String digitsOnly = extractDigits(entry.text == null ? "" : entry.text);
                if (digitsOnly.length() == 16) {
                    return digitsOnly;
                }
            }
            // Integer.parseInt throws NumberFormatException for a null or non-numeric localUserId.
            // The catch below then falls back to the same value-or-number choice used for other
            // entries.
            if (entry.number == Integer.parseInt(localUserId)) {
                if ((entry.text == null ? "" : entry.text).length() == 16) {
                    if (entry.text != null) {
                        return entry.text;
                    }
                    return "";
                }
                // When the entry's number equals the local user and its text is not 16 characters
                // long, the sourceTg field is returned instead of the number.
                return String.valueOf(entry.sourceTg);
            } else if (entry.getValue() != null && entry.getValue().length() == 16) {
                return entry.getValue();
            } else {
                return String.valueOf(entry.number);
            }
        } catch (Exception e2) {
            // The fallback repeats the rule for a positive direction, so any failure above still
            // yields either a 16-character value or the number.
            if (entry.getValue() != null && entry.getValue().length() == 16) {
                return entry.getValue();
            }
            return String.valueOf(entry.number);
        }
    }

    /**
     * Reads the stored PEM from the "ptt_device_cert" shared preferences. Returns null when
     * context is null, when the key is absent or empty, or when reading fails; a failure is also
     * logged.
     */
    public static String getDeviceCertPem(Context context) {
        if (context == null) {
            return null;
        }
        try {
            String pem = context.getApplicationContext().getSharedPreferences("ptt_device_cert", 0)
                    .getString("device_cert_pem", null);
            if (pem != null && !pem.isEmpty()) {
                return pem;
            }
            return null;
        } catch (Exception e) {
            Log.e("DeviceCertificateManager", "getDeviceCertPem failed", e);
            return null;
        }
    }

    /**
     * When the attribute refers to a resource, the color list is loaded through
     * AppCompatResources. The array's own getColorStateList result is returned instead when the
     * attribute has no value, when its resource id is 0 because it holds an inline value rather
     * than a reference, or when AppCompat returns null.
     */
    public static ColorStateList getStyledColorStateList(Context context, TintTypedArray uriHolder, int index) {
        TintTypedArray holder = uriHolder;
        if (!holder.hasValue(index)) {
            return holder.getColorStateList(index);
        }
        int resourceId = holder.getResourceId(index, 0);
        if (resourceId != 0) {
            ColorStateList loadColorStateList = AppCompatResources.getColorStateList(context, resourceId);
            if (loadColorStateList != null) {
                return loadColorStateList;
            }
        }
        return holder.getColorStateList(index);
    }

    /**
     * Applies the same rules as getStyledColorStateList to a plain TypedArray instead of a
     * TintTypedArray.
     */
    public static ColorStateList getColorStateListFromArray(Context context, TypedArray typedArray, int index) {
        if (!typedArray.hasValue(index)) {
            return typedArray.getColorStateList(index);
        }
        int resourceId = typedArray.getResourceId(index, 0);
        if (resourceId != 0) {
            ColorStateList loadColorStateList = AppCompatResources.getColorStateList(context, resourceId);
            if (loadColorStateList != null) {
                return loadColorStateList;
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * Applies the same resource-first rule to drawables: a referenced resource is loaded with
     * AppCompatResources.getDrawable, and anything else comes from the typed array itself.
     */
    public static Drawable getStyledDrawable(Context context, TypedArray typedArray, int index) {
        if (!typedArray.hasValue(index)) {
            return typedArray.getDrawable(index);
        }
        int resourceId = typedArray.getResourceId(index, 0);
        if (resourceId != 0) {
            Drawable loadDrawable = AppCompatResources.getDrawable(context, resourceId);
            if (loadDrawable != null) {
                return loadDrawable;
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Decides whether rect1 beats rect2 as the focus target when moving from source. The edge
     * tests in isInDirectionOverlap and getDistanceInDirection show that codes 17 and 66 move
     * along the horizontal axis and 33 and 130 along the vertical axis. rect1 can only win when it
     * overlaps source's beam and rect2 does not; every other pairing returns false.
     */
    public static boolean isBestCandidate(int direction, Rect source, Rect rect1, Rect rect2) {
        boolean rect1InBeam = isInDirectionOverlap(direction, source, rect1);
        if (isInDirectionOverlap(direction, source, rect2) || !rect1InBeam) {
            return false;
        }
        // rect2 does not lie entirely in the search direction, so rect1 wins
        if (direction != 17) {
            if (direction != 33) {
                if (direction != 66) {
                    if (direction != 130) {
                        throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                    }
                    // Each of these checks asks whether source's leading edge already passes
                    // rect2's near edge. If it does, rect2 is not wholly ahead and the in-beam
                    // rect1 wins: for 130, source.bottom 100 against rect2.top 90 returns true.
                    if (source.bottom > rect2.top) {
                        return true;
                    }
                } else if (source.right > rect2.left) {
                    return true;
                }
            } else if (source.top < rect2.bottom) {
                return true;
            }
        } else if (source.left < rect2.right) {
            return true;
        }
        // For 17 and 66, overlapping the beam settles it and true is returned. For 33 and 130,
        // rect1 must also be nearer than rect2's far edge. With direction 130, source.bottom 100,
        // rect1.top 120 and rect2.bottom 200, the gap of 20 is below the far-edge distance of 100,
        // so rect1 wins; a gap of 100 or more returns false.
        if (!(direction == 17 || direction == 66)) {
            int distance = getDistanceInDirection(direction, source, rect1);
            int larger;
            int smaller;
            if (direction != 17) {
                if (direction != 33) {
                    if (direction != 66) {
                        if (direction == 130) {
                            larger = rect2.bottom;
                            smaller = source.bottom;
                        } else {
                            throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                        }
                    } else {
                        larger = rect2.right;
                        smaller = source.right;
                    }
                } else {
                    larger = source.top;
                    smaller = rect2.top;
                }
            } else {
                larger = source.left;
                smaller = rect2.left;
            }
            // Math.max(1, ...) keeps the far-edge distance at least 1, so a rect1 touching source
            // (gap 0) still wins when rect2's far edge is level with source's edge.
            int farEdgeDistance = Math.max(1, larger - smaller);
            if (distance >= farEdgeDistance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests whether dest overlaps source's beam, the band across the direction of travel: the
     * vertical span for 17 and 66, the horizontal span for 33 and 130. Touching edges count, so
     * dest.bottom equal to source.top still overlaps. Any other direction code throws
     * IllegalArgumentException.
     */
    public static boolean isInDirectionOverlap(int direction, Rect source, Rect dest) {
        if (direction == 17 || direction == 66) {
            if (dest.bottom < source.top || dest.top > source.bottom) {
                return false;
            }
            return true;
        } else if (direction == 33 || direction == 130) {
            if (dest.right < source.left || dest.left > source.right) {
                return false;
            }
            return true;
        } else {
            throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
    }

    /**
     * Returns the gap from source's leading edge to dest's nearer edge in the direction of travel,
     * clamped to 0 when they overlap. For 17 with source.left 50 and dest.right 30 the gap is 20.
     * Code 33 skips both inner returns and reaches the final line, which measures source.top minus
     * dest.bottom.
     */
    public static int getDistanceInDirection(int direction, Rect source, Rect dest) {
        if (direction != 17) {
            if (direction != 33) {
                if (direction != 66) {
                    if (direction == 130) {
                        return Math.max(0, dest.top - source.bottom);
                    }
                    throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                }
                return Math.max(0, dest.left - source.right);
            }
        } else {
            return Math.max(0, source.left - dest.right);
        }
        return Math.max(0, source.top - dest.bottom);
    }

    /**
     * Reports whether dest lies ahead of source in the direction of travel. For 130, dest must
     * start below source's top and end below source's bottom: with source spanning 0 to 100, a
     * dest spanning 50 to 150 qualifies and one spanning 0 to 80 does not. The other codes apply
     * the same test to their matching edges.
     */
    public static boolean isCandidateInDirection(int direction, Rect source, Rect dest) {
        if (direction != 17) {
            if (direction == 33) {
                int bottom = dest.bottom;
                if ((source.bottom > bottom || source.top >= bottom) && source.top > dest.top) {
                    return true;
                }
                return false;
            } else if (direction != 66) {
                if (direction == 130) {
                    int top = dest.top;
                    if ((source.top < top || source.bottom <= top) && source.bottom < dest.bottom) {
                        return true;
                    }
                    return false;
                }
                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
            } else if ((source.left < dest.left || source.right <= dest.left) && source.right < dest.right) {
                return true;
            } else {
                return false;
            }
        } else if ((source.right > dest.right || source.left >= dest.right) && source.left > dest.left) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the absolute distance between the centers of source and dest across the direction of
     * travel: vertical for 17 and 66, horizontal for 33 and 130. A source with top 0 and height
     * 100 has its center at 50; a dest with top 120 and height 40 has its center at 140, giving
     * 90. Halves use integer division, so odd sizes round down.
     */
    public static int getCenterOffsetInDirection(int direction, Rect source, Rect dest) {
        if (!(direction == 17 || direction == 66)) {
            if (direction == 33 || direction == 130) {
                int left = source.left + (source.width() / 2);
                int offset = (dest.left + (dest.width() / 2)) - left;
                if (offset < 0) {
                    return Math.abs(offset);
                }
                return offset;
            }
            throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
        int top = source.top + (source.height() / 2);
        int offset = (dest.top + (dest.height() / 2)) - top;
        if (offset < 0) {
            return Math.abs(offset);
        }
        return offset;
    }

    /**
     * Computes a scrollbar offset for the visible range from startChild to endChild, returning 0
     * for an empty layout, an empty adapter or a missing child. itemsBefore counts the items
     * before the lowest visible position, or after the highest one when reverse is set.
     */
    public static int computeAlignedScrollOffset(RecyclerView.State state, OrientationHelper orientationHelper, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean alignToBottom, boolean reverse) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        int min = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
        int max = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
        int itemsBefore;
        if (reverse) {
            // With 50 items and a highest visible position of 14, reverse gives 50 - 14 - 1 = 35
            // items past the visible range.
            itemsBefore = Math.max(0, (state.getItemCount() - max) - 1);
        } else {
            itemsBefore = Math.max(0, min);
        }
        // Without alignToBottom the result is an item count, the same unit that computeScrollRange
        // returns when its smooth flag is false.
        if (!alignToBottom) {
            return itemsBefore;
        }
        // Dividing the visible children's pixel span by the number of positions they cover gives
        // an average item size. The offset then adds how far the start child sits before the start
        // padding. Positions 10 to 14 covering 500 pixels give 100 per item; with
        // startAfterPadding 0 and a decorated start of -30, the result is 10 * 100 + 30 = 1030.
        float childSize = (float) Math.abs(orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild)) / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1);
        return Math.round((itemsBefore * childSize) + ((float) (orientationHelper.getStartAfterPadding() - orientationHelper.getDecoratedStart(startChild))));
    }

    /**
     * Computes the scrollbar extent for the same visible range. With checkBounds false it is the
     * number of positions covered, so positions 3 and 7 give 5; otherwise it is the pixel span,
     * capped at the helper's total space.
     */
    public static int countItemsBetween(RecyclerView.State state, OrientationHelper orientationHelper, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean checkBounds) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        if (!checkBounds) {
            return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        }
        return Math.min(orientationHelper.getTotalSpace(), orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild));
    }

    /**
     * Computes the scrollbar range. With smoothScrollbarEnabled false it is the adapter's item
     * count. Otherwise it is the average visible item size times the item count: 500 pixels across
     * 5 visible items with 50 items gives 100 * 50 = 5000. The float result is truncated, not
     * rounded.
     */
    public static int computeScrollRange(RecyclerView.State state, OrientationHelper orientationHelper, View firstVisibleChild, View lastVisibleChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || firstVisibleChild == null || lastVisibleChild == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            return state.getItemCount();
        }
        return (int) ((((float) (orientationHelper.getDecoratedEnd(lastVisibleChild) - orientationHelper.getDecoratedStart(firstVisibleChild))) / ((float) (Math.abs(layoutManager.getPosition(firstVisibleChild) - layoutManager.getPosition(lastVisibleChild)) + 1))) * ((float) state.getItemCount()));
    }

    /**
     * Only a MaterialShapeDrawable background takes the elevation; any other background, or none,
     * is left unchanged.
     */
    public static void setBackgroundElevation(ViewGroup group, float elevation) {
        Drawable background = group.getBackground();
        if (background instanceof MaterialShapeDrawable) {
            ((MaterialShapeDrawable) background).setElevation(elevation);
        }
    }

    public static void updateBackgroundOffset(ViewGroup group) {
        Drawable background = group.getBackground();
        if (background instanceof MaterialShapeDrawable) {
            updateParentOffset(group, (MaterialShapeDrawable) background);
        }
    }

    /**
     * Adds up the elevation of every ancestor that is a View and gives the total to the drawable
     * as its parent's absolute elevation, which the elevation overlay uses. Nothing is computed
     * when the overlay is off. The total is taken at call time and is not tracked afterwards.
     */
    public static void updateParentOffset(View view, MaterialShapeDrawable drawable) {
        if (drawable.isElevationOverlayEnabled()) {
            float f = 0.0f;
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                f += ViewCompat.getElevation((View) parent);
            }
            drawable.setParentAbsoluteElevation(f);
        }
    }

    /**
     * Type 1 gives a cut corner; 0 and every other value give a rounded corner.
     */
    public static CornerTreatment createForType(int type) {
        if (type == 0) {
            return new RoundedCornerTreatment();
        }
        if (type != 1) {
            return new RoundedCornerTreatment();
        }
        return new CutCornerTreatment();
    }

    /**
     * Builds a FontRequest for the emoji font from a content provider that answers the
     * LOAD_EMOJI_FONT action. Returns null when the query finds no suitable provider, or when the
     * provider's package cannot be found, which is logged.
     */
    public static FontRequest createDefaultEmojiConfig(Context context) {
        PlayServicesHelper helper;
        helper = new PlayServicesHelper();
        PackageManager packageManager = context.getPackageManager();
        // Throws NullPointerException with this message when the context has no package manager.
        Objects.requireNonNull(packageManager, "Package manager required to locate emoji font provider");
        Iterator<ResolveInfo> it = packageManager.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0).iterator();
        ProviderInfo providerInfo;
        // first provider that belongs to a system application
        while (true) {
            if (!it.hasNext()) {
                providerInfo = null;
                break;
            }
            providerInfo = it.next().providerInfo;
            if (providerInfo != null && providerInfo.applicationInfo != null && (providerInfo.applicationInfo.flags & 1) == 1) {
                break;
            }
        }
        FontRequest request = null;
        if (providerInfo != null) {
            try {
                String authority = providerInfo.authority;
                String packageName = providerInfo.packageName;
                // The signatures returned for the provider's package become one certificate set.
                // The set is wrapped in Collections.singletonList because FontRequest takes a list
                // of certificate sets.
                Signature[] signatures = helper.getSignatures(packageManager, packageName);
                ArrayList<byte[]> certificates = new ArrayList<>();
                int length = signatures.length;
                for (int i = 0; i < length; i++) {
                    certificates.add(signatures[i].toByteArray());
                }
                request = new FontRequest(authority, packageName, "emojicompat-emoji-font", Collections.singletonList(certificates));
            } catch (PackageManager.NameNotFoundException e) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", e);
            }
        }
        return request;
    }

    /**
     * Finds the emoji metadata inside the font's 'meta' table. It works on a duplicate, so the
     * caller's buffer keeps its position and byte order. Throws IOException when there are more
     * than 100 tables, no 'meta' table, or no emoji entry.
     * Returns the duplicate in little-endian order, positioned at the emoji metadata.
     */
    public static ByteBuffer readEmojiMetadata(MappedByteBuffer map) throws IOException {
        long metaOffset = -1;
        ByteBuffer duplicate = map.duplicate();
        duplicate.order(ByteOrder.BIG_ENDIAN);
        // Skips the 4-byte version at the start of the font header, then reads the table count as
        // an unsigned 16-bit value.
        duplicate.position(duplicate.position() + 4);
        int tableCount = duplicate.getShort() & 65535;
        // A count above 100 is treated as unreadable and throws, which also bounds the table scan.
        if (tableCount <= 100) {
            // Skips the remaining 6 header bytes, leaving the buffer at the first 16-byte table
            // record.
            duplicate.position(duplicate.position() + 6);
            int tableIndex = 0;
            while (true) {
                if (tableIndex >= tableCount) {
                    break;
                }
                // Each record holds a tag, a checksum, an offset and a length. Only the tag and
                // offset are read; the checksum and length are skipped.
                int tag = duplicate.getInt();
                duplicate.position(duplicate.position() + 4);
                long offset = (long) duplicate.getInt();
                duplicate.position(duplicate.position() + 4);
                // 'meta' table
                if (1835365473 == tag) {
                    // Masking with 4294967295L (0xFFFFFFFF) keeps the offset as an unsigned 32-bit
                    // value, so an offset with its top bit set does not turn negative.
                    metaOffset = offset & 4294967295L;
                    break;
                }
                tableIndex++;
            }
            if (metaOffset != -1) {
                // Adding the difference to the current position lands exactly on metaOffset,
                // measured from index 0 of the buffer.
                duplicate.position(duplicate.position() + ((int) (metaOffset - ((long) duplicate.position()))));
                // Skips the meta table's 12 header bytes that come before the data-map count.
                duplicate.position(duplicate.position() + 12);
                long mapCount = duplicate.getInt() & 4294967295L;
                long mapIndex = 0;
                while (mapIndex < mapCount) {
                    // Each data map is 12 bytes: a tag, an offset from the start of the meta
                    // table, and a length that is read and dropped.
                    int tag = duplicate.getInt();
                    long dataOffset = 4294967295L & ((long) duplicate.getInt());
                    duplicate.getInt();
                    // 'Emji' or 'emji' entry
                    if (1164798569 == tag || 1701669481 == tag) {
                        // The data offset is relative to the meta table, so it is added to
                        // metaOffset: a table at 1000 with a data offset of 28 leaves the buffer
                        // at 1028.
                        duplicate.position((int) (metaOffset + dataOffset));
                        duplicate.order(ByteOrder.LITTLE_ENDIAN);
                        return duplicate;
                    }
                    mapIndex++;
                }
            }
            // Reached when there is no 'meta' record or its data maps hold no emoji entry.
            throw new IOException("Cannot read metadata.");
        }
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Returns 16 lowercase hex characters made from the first 8 bytes of the key's SHA-256 digest.
     * That is the same 16-character length that formatUuid groups and getDeviceIdentifier checks
     * for. A null key gives null, and a hashing failure is rethrown as RuntimeException.
     */
    public static String deriveDeviceUuid(PublicKey publicKey) {
        if (publicKey == null) {
            return null;
        }
        try {
            byte[] encoded;
            try {
                // Regenerating the key through the RSA KeyFactory re-encodes it. If the bytes are
                // not an RSA key or parsing fails, the key's own encoding is hashed as it is.
                encoded = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey.getEncoded())).getEncoded();
            } catch (Exception e) {
                encoded = publicKey.getEncoded();
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
            StringBuilder sb = new StringBuilder(16);
            // Masking with 255 turns each signed byte into 0 to 255, so %02x always prints two
            // digits: byte -1 becomes "ff".
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", new Object[]{Integer.valueOf(digest[i] & 255)}));
            }
            return sb.toString();
        } catch (Exception e2) {
            throw new RuntimeException("Unable to derive device UUID", e2);
        }
    }

    /**
     * Returns all 64 hex characters of the SHA-256 digest of the key bytes. Returns null for null
     * or empty input and for any failure along the way.
     */
    public static String computeKeyFingerprint(String publicKeyBase64) {
        try {
            if (publicKeyBase64 == null || publicKeyBase64.isEmpty()) {
                return null;
            }
            byte[] encoded;
            // "modulus|exponent" form or an encoded public key
            if (publicKeyBase64.contains("|")) {
                // Each side is base64-decoded and read as an unsigned big-endian number (signum
                // 1), so a leading byte with its top bit set is not taken as negative. The pair is
                // then turned into the key's standard encoding before hashing. Input "abc|" splits
                // into only one part, so parts[1] throws and null is returned.
                String[] parts = publicKeyBase64.split("\\|");
                byte[] modulus = CompatUtils.decodeBase64Lenient(parts[0]);
                byte[] exponent = CompatUtils.decodeBase64Lenient(parts[1]);
                RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent));
                encoded = KeyFactory.getInstance("RSA").generatePublic(keySpec).getEncoded();
            } else {
                encoded = CompatUtils.decodeBase64Lenient(publicKeyBase64);
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(encoded);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", new Object[]{Integer.valueOf(b & 255)}));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps only the ASCII digits 0 to 9, in order, so "a1-b2 3" gives "123". Other Unicode digits
     * are dropped, and null or empty input gives "".
     */
    public static String extractDigits(String input) {
        if (input == null || input.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes value as four bytes, most significant first, so 0x01020304 becomes 01 02 03 04. The
     * byte cast keeps only the low 8 bits of each shifted value, so negative values need no
     * special case.
     */
    public static void writeIntBigEndian(int value, Logger out) {
        out.write((byte) (value >>> 24));
        out.write((byte) (value >>> 16));
        out.write((byte) (value >>> 8));
        out.write((byte) value);
    }

    /**
     * Stores value as eight bytes from out[offset], least significant first. out must have room
     * for offset + 8 bytes or ArrayIndexOutOfBoundsException is thrown. The value 0x0102 writes 02
     * 01 followed by six zero bytes.
     */
    public static void writeLongLittleEndian(int offset, long value, byte[] out) {
        out[offset] = (byte) ((int) (255 & value));
        out[offset + 1] = (byte) ((int) ((value >> 8) & 255));
        out[offset + 2] = (byte) ((int) ((value >> 16) & 255));
        out[offset + 3] = (byte) ((int) ((value >> 24) & 255));
        out[offset + 4] = (byte) ((int) ((value >> 32) & 255));
        out[offset + 5] = (byte) ((int) ((value >> 40) & 255));
        out[offset + 6] = (byte) ((int) ((value >> 48) & 255));
        out[offset + 7] = (byte) ((int) ((value >> 56) & 255));
    }

    /**
     * Writes each array as a 4-byte big-endian length followed by its bytes, in argument order.
     * readPqKeyPair reads the four records back in the same order, so the two orders must stay
     * matched. The output is 16 bytes plus the four lengths, and a null argument throws
     * NullPointerException.
     */
    public static byte[] packBlobsWithLengths(byte[] privateKey, byte[] publicKey, byte[] kyberPrivate, byte[] kyberPublic) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(privateKey.length);
            dos.write(privateKey);
            dos.writeInt(publicKey.length);
            dos.write(publicKey);
            dos.writeInt(kyberPrivate.length);
            dos.write(kyberPrivate);
            dos.writeInt(kyberPublic.length);
            dos.write(kyberPublic);
        } finally {
            // Closing the DataOutputStream also closes bos; closing a ByteArrayOutputStream has no
            // effect, so toByteArray still returns everything written.
            dos.close();
        }
        return bos.toByteArray();
    }

    /**
     * Reads the whole file, then parses four length-prefixed records: the Dilithium private key,
     * its public key, the Kyber private key and its public key. The two private-key records go
     * through PqKeyCodec.parseKey and are cast, so a record of another type throws
     * ClassCastException. Bytes after the fourth record are ignored.
     */
    public static PqDeviceKeys readPqKeyPair(File file) throws IOException {
        byte[] pqBytes = readPqKeyFile(file);
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(pqBytes));
        try {
            byte[] dilithiumPriv = readLengthPrefixedBlob(dataInputStream);
            byte[] dilithiumPub = readLengthPrefixedBlob(dataInputStream);
            byte[] kyberPriv = readLengthPrefixedBlob(dataInputStream);
            byte[] kyberPub = readLengthPrefixedBlob(dataInputStream);
            return new PqDeviceKeys((DilithiumPrivateKeyParams) PqKeyCodec.parseKey(dilithiumPriv), dilithiumPub, (KyberPrivateKeyParams) PqKeyCodec.parseKey(kyberPriv), kyberPub);
        } finally {
            dataInputStream.close();
        }
    }

    /**
     * Rejects negative lengths and lengths above 1048576 (1 MiB) before allocating, so a bad
     * prefix cannot request a huge array. readFully throws EOFException when fewer bytes remain
     * than the length states.
     */
    public static byte[] readLengthPrefixedBlob(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > 1048576) {
            throw new IOException("Unexpected blob length in pq_keys: " + len);
        }
        byte[] blob = new byte[len];
        in.readFully(blob);
        return blob;
    }

    /**
     * True from a font scale of 1.3 upward, so exactly 1.3 counts as large.
     */
    public static boolean isLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * Picks the engine by OID: the primary OID gives a Digest, the secondary a KeccakSponge built
     * with 256, and any other OID throws IllegalArgumentException.
     */
    public static Logger createMessageDigestFor(int length, ObjectIdentifier digestOid) {
        Logger digest;
        if (digestOid.matches(DigestOids.primaryDigestOid)) {
            digest = new Digest();
        } else if (digestOid.matches(DigestOids.secondaryDigestOid)) {
            digest = new KeccakSponge(256);
        } else {
            throw new IllegalArgumentException("unrecognized digest OID: " + digestOid);
        }
        // The primary engine is returned as it is only when its getLength equals the requested
        // length. The secondary engine, and a primary engine of another length, are always wrapped
        // in LengthLimitedDigest with the requested length.
        if (!DigestOids.secondaryDigestOid.matches(digestOid) && digest.getLength() == length) {
            return digest;
        }
        return new LengthLimitedDigest(length, digest);
    }

    /**
     * Reads the whole file into one array. Opening throws FileNotFoundException for a missing
     * file, and a length of 0 or above 2147483647 (Integer.MAX_VALUE) throws before any
     * allocation.
     */
    public static byte[] readKeyFile(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            long length = file.length();
            if (length > 2147483647L || length <= 0) {
                throw new IOException("Bad key file size: " + file);
            }
            byte[] buf = new byte[(int) length];
            int offset = 0;
            // read may return fewer bytes than asked for, so the loop continues until the array is
            // full or the stream ends. If the file shrank after its length was taken, the check
            // below throws a short-read error; bytes added after that point are never read.
            while (offset < buf.length) {
                int n = fis.read(buf, offset, buf.length - offset);
                if (n <= 0) {
                    break;
                }
                offset += n;
            }
            if (offset != buf.length) {
                throw new IOException("Short read: " + file);
            }
            return buf;
        } finally {
            fis.close();
        }
    }

    /**
     * Behaves like readKeyFile; only the wording of the size error differs.
     */
    public static byte[] readPqKeyFile(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            long length = file.length();
            if (length > 2147483647L || length <= 0) {
                throw new IOException("Bad PQ key file size: " + file);
            }
            byte[] buf = new byte[(int) length];
            int offset = 0;
            while (offset < buf.length) {
                int n = fis.read(buf, offset, buf.length - offset);
                if (n <= 0) {
                    break;
                }
                offset += n;
            }
            if (offset != buf.length) {
                throw new IOException("Short read: " + file);
            }
            return buf;
        } finally {
            fis.close();
        }
    }

    /**
     * Writes content to a temporary file in the same directory, deletes any existing target, then
     * renames the temporary file onto it. Failing to delete or rename throws IOException. The
     * finally block removes the temporary file after any failure; after a successful rename it no
     * longer exists, so nothing is deleted. Between the delete and the rename the target is
     * briefly absent.
     */
    public static void replaceFileWithBytes(File file, byte[] content) throws IOException {
        File parent = file.getParentFile();
        // File.createTempFile needs a prefix of at least three characters, so a target name
        // shorter than that throws IllegalArgumentException. A file with no parent directory gets
        // its temporary file in the default temporary directory instead.
        File tmp = File.createTempFile(file.getName(), ".tmp", parent);
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(content);
            } finally {
                fos.close();
            }
            if (!file.exists() || file.delete()) {
                if (!tmp.renameTo(file)) {
                    throw new IOException("Cannot rename temp to " + file);
                }
                return;
            }
            throw new IOException("Cannot remove old file: " + file);
        } finally {
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Follows the same steps and fails in the same cases as replaceFileWithBytes, with the delete
     * and rename checks written as one if/else chain.
     */
    public static void writeBytesAtomically(File file, byte[] content) throws IOException {
        File parent = file.getParentFile();
        File tmp = File.createTempFile(file.getName(), ".tmp", parent);
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(content);
            } finally {
                fos.close();
            }
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot remove old file: " + file);
            } else if (!tmp.renameTo(file)) {
                throw new IOException("Cannot rename temp to " + file);
            }
        } finally {
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Resolves attrRes in the context's theme, following references to the final value because the
     * last argument is true. Returns null when the theme does not define the attribute.
     */
    public static TypedValue resolveThemeAttribute(Context context, int attrRes) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attrRes, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    /**
     * Returns the resolved value's data field, such as the color int of a color attribute. When
     * the theme lacks the attribute it throws IllegalArgumentException naming msg and the
     * attribute's resource name.
     */
    public static int getThemeAttributeData(Context context, int attrRes, String msg) {
        TypedValue typedValue = resolveThemeAttribute(context, attrRes);
        if (typedValue != null) {
            return typedValue.data;
        }
        throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", msg, context.getResources().getResourceName(attrRes)));
    }

    /**
     * Builds a dimX by dimY matrix by mapping the center of each output cell through transform and
     * sampling image there. Non-positive sizes, points too far outside image and out-of-range
     * reads all end as NotFoundException.
     */
    public static BitMatrix transformBitmapMask(BitMatrix image, int dimX, int dimY, PerspectiveTransform transform) {
        try {
            if (dimX <= 0 || dimY <= 0) {
                throw NotFoundException.getNotFoundInstance();
            }
            BitMatrix result = new BitMatrix(dimX, dimY);
            int maxDoubles = dimX * 2;
            float[] rowPoints = new float[maxDoubles];
            for (int row = 0; row < dimY; row++) {
                float fakeY = ((float) row) + 0.5f;
                // Fills the row with cell centers: column x/2 gets the x-coordinate x/2 + 0.5, so
                // column 3 samples at 3.5, and every point takes the row's y of row + 0.5.
                for (int x = 0; x < maxDoubles; x += 2) {
                    rowPoints[x] = ((float) (x / 2)) + 0.5f;
                    rowPoints[x + 1] = fakeY;
                }
                // map every sample point of the row through the perspective transform
                for (int x = 0; x < maxDoubles; x += 2) {
                    float pointX = rowPoints[x];
                    float pointY = rowPoints[x + 1];
                    // Each pair is copied into a two-element array, transformed alone, and written
                    // back over the original coordinates.
                    float[] point = {pointX, pointY};
                    transform.transformPoints(point);
                    rowPoints[x] = point[0];
                    rowPoints[x + 1] = point[1];
                }
                int width = image.getWidth();
                int height = image.getHeight();
                // nudge points lying just outside the image back onto its border, from the start
                boolean nudged = true;
                // The loop runs only while the point just checked was moved. An in-range x resets
                // nudged to false, but a y snap sets it back to true, so a point adjusted on
                // either axis keeps the scan moving inward.
                for (int x = 0; x < maxDoubles && nudged; x += 2) {
                    int pointX = (int) rowPoints[x];
                    int pointY = (int) rowPoints[x + 1];
                    // Casting to int truncates toward zero, so -0.7 becomes 0 and needs no change,
                    // -1.2 becomes -1 and is snapped to 0, and -2.1 becomes -2 and throws. A point
                    // exactly at width or height after truncation is moved to the last column or
                    // row.
                    if (pointX < -1 || pointX > width || pointY < -1 || pointY > height) {
                        throw NotFoundException.getNotFoundInstance();
                    }
                    if (pointX == -1) {
                        rowPoints[x] = 0.0f;
                        nudged = true;
                    } else if (pointX != width) {
                        nudged = false;
                    } else {
                        rowPoints[x] = (float) (width - 1);
                        nudged = true;
                    }
                    if (pointY == -1) {
                        rowPoints[x + 1] = 0.0f;
                        nudged = true;
                    } else if (pointY == height) {
                        rowPoints[x + 1] = (float) (height - 1);
                        nudged = true;
                    }
                }
                // and from the end
                nudged = true;
                // Repeats the same check from the last point backward, since the transform can
                // push either end of the row outside the image.
                for (int x = maxDoubles - 2; x >= 0 && nudged; x -= 2) {
                    int pointX = (int) rowPoints[x];
                    int pointY = (int) rowPoints[x + 1];
                    if (pointX < -1 || pointX > width || pointY < -1 || pointY > height) {
                        throw NotFoundException.getNotFoundInstance();
                    }
                    if (pointX == -1) {
                        rowPoints[x] = 0.0f;
                        nudged = true;
                    } else if (pointX != width) {
                        nudged = false;
                    } else {
                        rowPoints[x] = (float) (width - 1);
                        nudged = true;
                    }
                    if (pointY == -1) {
                        rowPoints[x + 1] = 0.0f;
                        nudged = true;
                    } else if (pointY == height) {
                        rowPoints[x + 1] = (float) (height - 1);
                        nudged = true;
                    }
                }
                // Points between the two checked ends are not nudged. A read outside image raises
                // ArrayIndexOutOfBoundsException, which is turned into NotFoundException here.
                for (int xs = 0; xs < maxDoubles; xs += 2) {
                    try {
                        if (image.get((int) rowPoints[xs], (int) rowPoints[xs + 1])) {
                            result.set(xs / 2, row);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        throw NotFoundException.getNotFoundInstance();
                    }
                }
            }
            return result;
        } catch (Throwable thrown) {
            // NotFoundException is a checked exception. rethrowUnchecked lets it leave this method
            // without a throws clause, and writing throw before the call marks this path as
            // ending, so no return value is needed.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Moves bit i of the low 16 bits of n to bit 2i, with zeros between them; the high 16 bits are
     * dropped. Each step splits the groups in half (8, 4, 2, then 1 bits) and masks off what moved
     * too far. For n = 11 (binary 1011), the bits at 0, 1 and 3 land at 0, 2 and 6, giving 69.
     * OR-ing one spread value with another spread value shifted left by one interleaves two
     * coordinates into a Morton code.
     */
    public static int spreadBitsForMorton(int n) {
        int low = n & 0xffff;
        int n2 = (low | (low << 8)) & 0xff00ff;
        int n3 = (n2 | (n2 << 4)) & 0xf0f0f0f;
        int n4 = (n3 | (n3 << 2)) & 0x33333333;
        return (n4 | (n4 << 1)) & 0x55555555;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of type erasure, the cast to T is not checked at run time, so thrown is rethrown
        // unchanged whatever its type. Callers infer T as RuntimeException and need no throws
        // clause.
        throw (T) thrown;
    }
}
