// Stand-in for the kd.bos host: picture field
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    private int maxImgSize;

    public PictureProp(String name) { super(name, "picture"); }

    public int getMaxImgSize() { return maxImgSize; }

    public void setMaxImgSize(int maxImgSize) { this.maxImgSize = maxImgSize; }
}
