// Stand-in for the kd.bos host: inline size of a shown form
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) { }
    public void setHeight(String height) { }
}
