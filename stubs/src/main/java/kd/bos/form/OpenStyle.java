// Stand-in for the kd.bos host: how and where a form is shown
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public void setShowType(ShowType showType) { this.showType = showType; }
    public ShowType getShowType() { return showType; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    public String getTargetKey() { return targetKey; }
    public void setInlineStyleCss(StyleCss css) { }
}
