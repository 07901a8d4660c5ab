/*
 * Privileged action that looks up a Provider.Service for a type and algorithm through
 * ClassLoaderHolder.findService. When the service is found and has a class name, it caches the
 * service under cacheKey and passes it to registerService.
 */
package app.security.provider;

import java.security.PrivilegedAction;
import java.security.Provider;

public final class ServiceLookupAction implements PrivilegedAction {
    public final String algorithm;
    public final String cacheKey;
    public final ClassLoaderHolder provider;
    public final String serviceType;

    public ServiceLookupAction(ClassLoaderHolder provider, String serviceType, String algorithm, String cacheKey) {
        this.provider = provider;
        this.serviceType = serviceType;
        this.algorithm = algorithm;
        this.cacheKey = cacheKey;
    }

    @Override
    public final Object run() {
        Provider.Service service = ClassLoaderHolder.findService(this.provider, this.serviceType, this.algorithm);
        if (service == null || service.getClassName() == null) {
            return null;
        }
        this.provider.serviceCache.put(this.cacheKey, service);
        // Removes the entry keyed as type dot algorithm, for example Cipher.AES, before
        // registerService is called with the found service.
        this.provider.remove(service.getType() + "." + service.getAlgorithm());
        ClassLoaderHolder.registerService(this.provider, service);
        return service;
    }
}
