// Stand-in for the kd.bos host: the page as plug-ins see it
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);
    IDataModel getModel();
    IPageCache getPageCache();
    FormShowParameter getFormShowParameter();
    String getPageId();
    IFormView getParentView();
    IFormView getViewNoPlugin(String pageId);
    <T> T getService(Class<T> type);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enabled, String... keys);
    void setEnable(Boolean enabled, int row, String... keys);
    void setStatus(OperationStatus status);
    void updateView(String key);
    void updateView(String key, int row);
    void updateControlMetadata(String key, Map<String, Object> meta);
    void showForm(FormShowParameter parameter);
    void showMessage(String msg);
    void showMessage(String msg, String detail, MessageTypes type);
    void showErrorNotification(String msg);
    void showSuccessNotification(String msg);
    void showTipNotification(String msg);
    void showTipNotification(String msg, Integer ms);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> btnCaptions, String customValue);
    void returnDataToParent(Object data);
    void close();
    OperationResult invokeOperation(String key);
    void openUrl(String url);
    void download(String url);
    void sendFormAction(IFormView view);
}
