/*
 * Checks that both talkgroup readers report each row's scan flag on a newly built table. Group 7
 * is inserted and marked for scan, group 8 is inserted with a KEM public key and no mark, and both
 * getTalkgroups and getTalkgroupsByPrivate(false) must give 7 true and 8 false.
 */
package app.compat2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.ContactRecord;
import net.jalrimex.android.pttclient.PTTClientApplication;

/** Issue 5: on a freshly created talkgroups table is_scan is not column 5; the SELECT * readers take it by name. */
@RunWith(RobolectricTestRunner.class)
public class TalkgroupScanFlagTest {
    /**
     * A TreeMap orders entries by id, so the string form is stable and comparable, for example
     * "{7=true, 8=false}".
     */
    static Map<Integer, Boolean> scanFlags(ArrayList<ContactRecord> rows) {
        Map<Integer, Boolean> flags = new TreeMap<>();
        for (ContactRecord row : rows) flags.put(row.id, row.isScan);
        return flags;
    }

    @Test
    public void scanFlagIsReadByNameOnAFreshTable() {
        PTTClientApplication app = (PTTClientApplication) RuntimeEnvironment.getApplication();
        PttDatabase talkgroups = new PttDatabase((Context) app, app);
        talkgroups.setSystemId("sys");
        talkgroups.insertTalkgroup(new ContactRecord(1L, "scanned", 7));
        talkgroups.setScan(7, true);
        ContactRecord withKemKey = new ContactRecord(1L, "not scanned", 8);
        // Row 8 carries a KEM key but no scan mark, so its expected false shows the key value does
        // not surface as the scan flag.
        withKemKey.kemPublicKey = "1AAAAQ==";
        talkgroups.insertTalkgroup(withKemKey);

        assertEquals("{7=true, 8=false}", scanFlags(talkgroups.getTalkgroups()).toString());
        assertEquals("{7=true, 8=false}", scanFlags(talkgroups.getTalkgroupsByPrivate(false)).toString());
    }
}
