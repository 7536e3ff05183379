package kd.hdtc.hrcc.formplugin.web.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrcc.formplugin.web.PageTestBase;

public class FileImportConfigEditPluginTest extends PageTestBase {

    @Test
    public void storedConfigOpensInViewAndModifyMakesItEditable() {
        FormView view = open("hrcc_fileimportconfig", 1301L);
        assertEquals(OperationStatus.VIEW, view.getStatus());
        view.invokeOperation("modify");
        assertEquals(OperationStatus.EDIT, view.getStatus());
    }

    @Test
    public void newRelationRowNeedsMainEntity() {
        FormView view = open("hrcc_fileimportconfig", null);
        view.invokeOperation("newrelentry");
        assertTrue(lastNotification(view).startsWith("error"));
        assertEquals(0, view.getModel().getEntryEntity("treeentryentity").size());
    }
}
