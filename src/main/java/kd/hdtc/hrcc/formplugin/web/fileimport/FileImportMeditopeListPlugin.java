/*
 * List plugin for file-import cache records that runs follow-up work after list operations and
 * opens related task details from a hyperlink. A successful "filemigration" operation passes the
 * selected rows' primary keys to the task domain service and then refreshes the list. "reexecuted"
 * and "delatt" only trigger the refresh. Clicking the "reltaskcount" link loads that record's
 * "reltask" entries through the cache entity service and opens the "hrcc_fileimporttaskdetail"
 * list, filtered to those task ids. Both services are fetched once in the constructor and reused
 * for every event.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.formplugin.web.utils.PageParameterUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseList;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 附件导入任务列表
 */
public class FileImportMeditopeListPlugin extends HDTCDataBaseList {
	private static final Log logger = LogFactory.getLog(FileImportMeditopeListPlugin.class);
	/**
	 * Reads the cache record behind a clicked row so its related tasks can be found.
	 */
	private IFileImportCacheTEntityService fileImportCacheTEntityService;
	/**
	 * Receives the selected primary keys for source-file migration.
	 */
	private IFileImportTaskDomainService fileImportTaskDomainService;

	public FileImportMeditopeListPlugin() {
		this.fileImportCacheTEntityService = ServiceFactory.getService(IFileImportCacheTEntityService.class);
		this.fileImportTaskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// Migration runs only when the operation result exists and reports success, so a failed or
		// cancelled operation moves nothing.
		if(operationResult != null && operationResult.isSuccess() && HRStringUtils.equals("filemigration",operateKey)){
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Starts as an empty list, so with no rows selected the service still gets a non-null,
			// empty list.
			List<Object> selectIdList = new ArrayList<>(10);
			List<Object> idList = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(idList)){
				selectIdList = idList;
			}
			// Called before the refresh below, so the refreshed list reflects the migration.
			fileImportTaskDomainService.migrationAllSourceFile(selectIdList);
		}
		// All three operations change row data, so the list is reloaded to show the new state.
		if(operationResult != null && operationResult.isSuccess() && (HRStringUtils.equals("filemigration",operateKey)
				|| HRStringUtils.equals("reexecuted",operateKey)
				|| HRStringUtils.equals("delatt",operateKey))){
			((IListView) this.getView()).refresh();
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	/**
	 * 任务分页跳转界面
	 * @param args
	 */
	public void billListHyperLinkClick(final HyperLinkClickArgs args) {
		final String fieldName = args.getFieldName();

		if (StringUtils.equals(fieldName, "reltaskcount")) {
			// Cancels the platform's default link handling so only the detail list opened below is
			// shown.
			args.setCancel(true);
			// 获取点击一行
			ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
			// Only id and reltask are loaded, which is all the lookup below needs.
			DynamicObject fileImportCacheDyn = fileImportCacheTEntityService.queryOne("id,reltask", currentRow.getPrimaryKeyValue());
			// No record, or no related tasks, means there is nothing to open.
			if(fileImportCacheDyn == null || CollectionUtils.isEmpty(fileImportCacheDyn.getDynamicObjectCollection("reltask"))){
				return;
			}
			// Each reltask entry stores the task id under "fbasedataid_id". Collecting into a set
			// drops duplicates, so ids 5, 5, 9 become the filter values {5, 9}.
			Set<Long> relTaskSet = fileImportCacheDyn.getDynamicObjectCollection("reltask").stream()
					.map(relDyn -> relDyn.getLong("fbasedataid_id")).collect(Collectors.toSet());

			if(CollectionUtils.isEmpty(relTaskSet)){
				return;
			}
			final ListShowParameter listParameter = PageParameterUtils.getShowNewListParameter(
					this.getView(), null, "hrcc_fileimporttaskdetail");
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			// The detail list shows exactly the related tasks, using an "in" condition on their
			// ids.
			QFilter filter = new QFilter("id","in",relTaskSet);
			listFilterParameter.setQFilters(ImmutableList.of(filter));
			listParameter.setListFilterParameter(listFilterParameter);
			this.getView().showForm(listParameter);
		}
	}
}
