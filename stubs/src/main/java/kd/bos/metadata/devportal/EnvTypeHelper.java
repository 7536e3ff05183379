// Stand-in for the kd.bos host: environment type (not a production environment unless set)
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
    private static volatile boolean productEnv;

    public static boolean isProductEnv() { return productEnv; }

    public static void setProductEnv(boolean value) { productEnv = value; }
}
