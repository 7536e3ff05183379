// Stand-in for the kd.bos host: layout item of an attachment panel
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanelAp> {
    private int maxAtmCount;
    private int maxAtmSize;
    private String extendName;
    private boolean checkDuplicateFileName;

    public AttachmentPanelAp(String key) { super(key); }

    public int getMaxAtmCount() { return maxAtmCount; }

    public void setMaxAtmCount(int maxAtmCount) { this.maxAtmCount = maxAtmCount; }

    public int getMaxAtmSize() { return maxAtmSize; }

    public void setMaxAtmSize(int maxAtmSize) { this.maxAtmSize = maxAtmSize; }

    public String getExtendName() { return extendName; }

    public void setExtendName(String extendName) { this.extendName = extendName; }

    public boolean getCheckDuplicateFileName() { return checkDuplicateFileName; }

    public void setCheckDuplicateFileName(boolean checkDuplicateFileName) { this.checkDuplicateFileName = checkDuplicateFileName; }
}
