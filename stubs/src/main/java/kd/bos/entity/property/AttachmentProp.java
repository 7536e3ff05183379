// Stand-in for the kd.bos host: attachment field
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
    private int maxAtmCount;
    private int maxAtmSize;
    private String extendName;
    private boolean checkDuplicateFileName;

    public AttachmentProp(String name) { super(name, "attachment"); }

    public int getMaxAtmCount() { return maxAtmCount; }

    public void setMaxAtmCount(int maxAtmCount) { this.maxAtmCount = maxAtmCount; }

    public int getMaxAtmSize() { return maxAtmSize; }

    public void setMaxAtmSize(int maxAtmSize) { this.maxAtmSize = maxAtmSize; }

    public String getExtendName() { return extendName; }

    public void setExtendName(String extendName) { this.extendName = extendName; }

    public boolean getCheckDuplicateFileName() { return checkDuplicateFileName; }

    public void setCheckDuplicateFileName(boolean checkDuplicateFileName) { this.checkDuplicateFileName = checkDuplicateFileName; }
}
