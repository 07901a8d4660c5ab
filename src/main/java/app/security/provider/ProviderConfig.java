/*
 * Creates six ProviderSetting objects for named EC and DH provider properties when the class
 * loads, and two ThreadLocal instances, a HashSet and a HashMap on each construction.
 */
package app.security.provider;

import config.ProviderSetting;

import java.util.HashMap;
import java.util.HashSet;

public final class ProviderConfig {
    static {
        new ProviderSetting("threadLocalEcImplicitlyCa");
        new ProviderSetting("ecImplicitlyCa");
        new ProviderSetting("threadLocalDhDefaultParams");
        new ProviderSetting("DhDefaultParams");
        new ProviderSetting("acceptableEcCurves");
        new ProviderSetting("additionalEcParameters");
    }

    public ProviderConfig() {
        new ThreadLocal();
        new ThreadLocal();
        new HashSet();
        new HashMap();
    }
}
