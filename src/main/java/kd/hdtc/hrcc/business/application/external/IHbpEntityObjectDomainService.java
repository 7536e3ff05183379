/*
 * Questions about platform entity objects (bos_entityobject) asked by the set items.
 */
package kd.hdtc.hrcc.business.application.external;

/**
 * 实体对象领域服务
 */
public interface IHbpEntityObjectDomainService {

    /**
     * 实体是否属于人力云应用
     *
     * @param entityId bos_entityobject 的 id（实体编码）
     * @return 属于人力云返回 true
     */
    boolean isHrEntityObject(String entityId);
}
