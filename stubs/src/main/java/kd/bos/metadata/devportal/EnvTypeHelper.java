// Stand-in for the kd.bos host: environment type (never a production environment)
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
    public static boolean isProductEnv() { return false; }
}
