// Stand-in for the kd.bos host: inline size of a shown form
package kd.bos.form;

public class StyleCss {
    private String width, height;

    public void setWidth(String width) { this.width = width; }
    public String getWidth() { return width; }
    public void setHeight(String height) { this.height = height; }
    public String getHeight() { return height; }
    @Override public String toString() { return width + "x" + height; }
}
