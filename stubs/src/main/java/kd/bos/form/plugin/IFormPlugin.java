// Stand-in for the kd.bos host: the hooks a page calls on its plug-ins
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Declares only some of the host's plug-in hooks, so a plug-in here can override no others; the
 * real interface has more.
 */
public interface IFormPlugin {
    void setView(IFormView view);
    void initialize();
    void registerListener(EventObject e);
    void preOpenForm(PreOpenFormEventArgs e);
    void afterCreateNewData(EventObject e);
    void beforeBindData(EventObject e);
    void afterBindData(EventObject e);
    void propertyChanged(PropertyChangedArgs e);
    void beforeDoOperation(BeforeDoOperationEventArgs e);
    void afterDoOperation(AfterDoOperationEventArgs e);
    void itemClick(ItemClickEvent e);
    void closedCallBack(ClosedCallBackEvent e);
    void confirmCallBack(MessageBoxClosedEvent e);
    void beforeClosed(BeforeClosedEvent e);
    void customEvent(CustomEventArgs e);
    void pageRelease(EventObject e);
    void destory();
}
