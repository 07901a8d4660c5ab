/*
 * Holds a shared AtomicBoolean that starts false; while it is set, GooglePlayServicesUtil skips
 * its manifest version check.
 */
package playservices;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FlagHolder {

    public static final AtomicBoolean flag;

    static {

        new AtomicBoolean();
        flag = new AtomicBoolean();
    }
}
