// Small working replacement of the maker's module kd.hdtc.hrdbs: entity services by entity number
package kd.hdtc.hrdbs.business.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonEntityServiceFactory {
    private static final Map<String, IBaseEntityService> SERVICES = new ConcurrentHashMap<>();

    /** Cached per number; creation touches no data. */
    public static IBaseEntityService getEntityService(String entityNumber) {
        return SERVICES.computeIfAbsent(entityNumber, BaseEntityServiceImpl::new);
    }
}
