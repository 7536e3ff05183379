// Stand-in for the kd.bos host: base of form plug-ins (no-op hooks + access to the page)
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormView;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView formView;

    @Override public void setView(IFormView view) { this.formView = view; }
    public IFormView getView() { return formView; }
    public IDataModel getModel() { return formView.getModel(); }
    public IPageCache getPageCache() { return formView.getPageCache(); }
    public <T extends Control> T getControl(String key) { return formView.getControl(key); }

    public void addClickListeners(String... keys) {
        for (String k : keys) { ((FormView) formView).addClickListener(k, this); }
    }

    public void addItemClickListeners(String... keys) {
        for (String k : keys) { ((FormView) formView).addItemClickListener(k, this); }
    }

    @Override public void initialize() { }
    @Override public void registerListener(EventObject e) { }
    @Override public void preOpenForm(PreOpenFormEventArgs e) { }
    @Override public void afterCreateNewData(EventObject e) { }
    @Override public void beforeBindData(EventObject e) { }
    @Override public void afterBindData(EventObject e) { }
    @Override public void propertyChanged(PropertyChangedArgs e) { }
    @Override public void beforeDoOperation(BeforeDoOperationEventArgs e) { }
    @Override public void afterDoOperation(AfterDoOperationEventArgs e) { }
    @Override public void click(EventObject evt) { }
    @Override public void itemClick(ItemClickEvent evt) { }
    @Override public void closedCallBack(ClosedCallBackEvent e) { }
    @Override public void confirmCallBack(MessageBoxClosedEvent e) { }
    @Override public void beforeClosed(BeforeClosedEvent e) { }
    @Override public void customEvent(CustomEventArgs e) { }
    @Override public void pageRelease(EventObject e) { }
    @Override public void destory() { }
}
