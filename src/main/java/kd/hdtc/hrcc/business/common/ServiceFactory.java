/*
 * Hands out the app's services by interface. Each implementation is created on the first call
 * and kept, so plug-ins may call this from static initialisers: creating a service touches no
 * data.
 */
package kd.hdtc.hrcc.business.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hdtc.hrcc.business.application.external.IHbpEntityObjectDomainService;
import kd.hdtc.hrcc.business.application.external.impl.HbpEntityObjectDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.config.IHRCCBaseConfigDomainService;
import kd.hdtc.hrcc.business.domain.config.impl.HRCCBaseConfigDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.impl.FileImportCacheTEntityServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.entity.impl.FileImportTaskEntityServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.impl.FileImportConfigDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.impl.FileImportExecuteService;
import kd.hdtc.hrcc.business.domain.fileimport.impl.FileImportTaskDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemEntityService;
import kd.hdtc.hrcc.business.domain.setcenter.entity.impl.SetItemEntityServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfigItemDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.impl.ConfigGroupEntityServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.entity.impl.ConfigItemEntityServiceImpl;
import kd.hdtc.hrcc.common.constants.HRCCConstants;

/**
 * 服务工厂
 */
public class ServiceFactory {

    /**
     * 接口 -> 实现类
     */
    private static final Map<Class<?>, Class<?>> IMPL_MAP = new HashMap<>(HRCCConstants.MAP_SIZE);

    /**
     * 接口 -> 已创建的实现
     */
    private static final Map<Class<?>, Object> INSTANCE_MAP = new ConcurrentHashMap<>(HRCCConstants.MAP_SIZE);

    static {
        // Each entry ties a requested class to the class that getService creates for it. The map
        // is filled only in this static block and only read afterwards, so one plain HashMap
        // serves all callers. FileImportExecuteService maps to itself, so that concrete class can
        // be requested directly. A class with no entry here makes getService throw
        // IllegalArgumentException.
        IMPL_MAP.put(IFileImportTaskEntityService.class, FileImportTaskEntityServiceImpl.class);
        IMPL_MAP.put(IFileImportCacheTEntityService.class, FileImportCacheTEntityServiceImpl.class);
        IMPL_MAP.put(IFileImportTaskDomainService.class, FileImportTaskDomainServiceImpl.class);
        IMPL_MAP.put(IFileImportConfigDomainService.class, FileImportConfigDomainServiceImpl.class);
        IMPL_MAP.put(ISetItemEntityService.class, SetItemEntityServiceImpl.class);
        IMPL_MAP.put(IConfigItemEntityService.class, ConfigItemEntityServiceImpl.class);
        IMPL_MAP.put(IConfigGroupEntityService.class, ConfigGroupEntityServiceImpl.class);
        IMPL_MAP.put(IConfigItemDomainService.class, ConfigItemDomainServiceImpl.class);
        IMPL_MAP.put(IHRCCBaseConfigDomainService.class, HRCCBaseConfigDomainServiceImpl.class);
        IMPL_MAP.put(IHbpEntityObjectDomainService.class, HbpEntityObjectDomainServiceImpl.class);
        IMPL_MAP.put(FileImportExecuteService.class, FileImportExecuteService.class);
    }

    private ServiceFactory() {
    }

    /**
     * Returns the one kept instance for the class, creating it on the first request. Two threads
     * may both miss the cache and both create an instance. putIfAbsent then keeps whichever was
     * stored first and drops the other object, so every caller from then on gets the same
     * instance.
     */
    public static <T> T getService(Class<T> serviceClass) {
        Object service = INSTANCE_MAP.get(serviceClass);
        if (service == null) {
            // 创建放在 map 之外，实现类的字段可以再取其他服务
            Object created = newInstance(serviceClass);
            // putIfAbsent returns the value already stored, or null when our object went in; only
            // in the null case is the newly created object the kept one.
            service = INSTANCE_MAP.putIfAbsent(serviceClass, created);
            if (service == null) {
                service = created;
            }
        }
        // The cast succeeds when the mapped implementation is a subtype of the requested class;
        // otherwise it throws ClassCastException.
        return serviceClass.cast(service);
    }

    /**
     * Looks up the mapped class and builds it through its no-argument constructor. Any reflective
     * failure is wrapped in IllegalStateException with the original as the cause, including a
     * missing or inaccessible constructor or an exception thrown by the constructor itself.
     */
    private static Object newInstance(Class<?> serviceClass) {
        Class<?> implClass = IMPL_MAP.get(serviceClass);
        if (implClass == null) {
            throw new IllegalArgumentException("no service implementation for " + serviceClass.getName());
        }
        try {
            return implClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + implClass.getName(), e);
        }
    }
}
