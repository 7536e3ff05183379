// Stand-in for the kd.bos host: the user answered a confirm box
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent {
    private final String callBackId;
    private final MessageBoxResult result;
    private final String customValue;

    public MessageBoxClosedEvent(String callBackId, MessageBoxResult result, String customValue) {
        this.callBackId = callBackId;
        this.result = result;
        this.customValue = customValue;
    }
    public String getCallBackId() { return callBackId; }
    public MessageBoxResult getResult() { return result; }
    public String getCustomVaule() { return customValue; }
}
