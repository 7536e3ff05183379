// Stand-in for the kd.bos host: raised before a form opens; may cancel it
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(FormShowParameter source) { super(source); }
    public FormShowParameter getFormShowParameter() { return (FormShowParameter) getSource(); }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
    public String getCancelMessage() { return cancelMessage; }
}
