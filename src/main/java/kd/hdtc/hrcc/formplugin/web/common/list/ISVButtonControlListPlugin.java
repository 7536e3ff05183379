/*
 * Narrows this list to one scene when the opener supplies one: after the base filters are set, a
 * non-empty "confscene" custom parameter adds an equality condition on the confscene field.
 */
package kd.hdtc.hrcc.formplugin.web.common.list;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseList;

/**
 * 权限管控-列表
 * isv按钮权限管控列表插件
 */
public class ISVButtonControlListPlugin extends HDTCDataBaseList {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 设置过滤条件
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String confScene = (String)listShowParameter.getCustomParam("confscene");
		// With no scene parameter, no extra condition is added and the list keeps only the base
		// filters.
		if (StringUtils.isNotEmpty(confScene)) {
			// 按场景过滤
			e.getQFilters().add(new QFilter("confscene","=",confScene));
		}
	}
}
