// Stand-in for the kd.bos host: the type of a main entity (bill, base data, dynamic form), built from metadata JSON
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends DynamicObjectType {
    private LocaleString displayName;
    private String inheritPath = "";
    private boolean hisModel;
    private boolean ctrlStrategy;

    public MainEntityType(String name) {
        super(name);
        this.displayName = new LocaleString(name);
    }

    public LocaleString getDisplayName() { return displayName; }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    public String getInheritPath() { return inheritPath; }

    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }

    public boolean isHisModel() { return hisModel; }

    public void setHisModel(boolean hisModel) { this.hisModel = hisModel; }

    public boolean isCtrlStrategy() { return ctrlStrategy; }

    public void setCtrlStrategy(boolean ctrlStrategy) { this.ctrlStrategy = ctrlStrategy; }
}
