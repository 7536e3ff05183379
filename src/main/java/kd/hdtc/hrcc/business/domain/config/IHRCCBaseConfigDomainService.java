/*
 * Values of the configuration centre's base settings (hrcc_baseconfig), looked up by number.
 */
package kd.hdtc.hrcc.business.domain.config;

/**
 * 基础配置领域服务
 */
public interface IHRCCBaseConfigDomainService {

    /**
     * 按编码取基础配置的值
     *
     * @param number 配置编码
     * @return 配置值（value），没有时为空串
     */
    String queryBaseConfigValueByNumber(String number);
}
