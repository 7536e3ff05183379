// Stand-in for the kd.bos host: loggers; errors go to stderr, info is dropped
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        final String name = cls.getSimpleName();
        return new Log() {
            @Override
            public void info(String format, Object... args) { }

            @Override
            public void error(String msg) { print("ERROR", msg, null); }

            @Override
            public void error(String msg, Throwable t) {
                // Prints only the throwable's toString and no stack trace, which the host's logger
                // records with the message.
                print("ERROR", msg + ": " + t, null);
            }

            @Override
            public void error(String format, Object... args) { print("ERROR", format, args); }

            private void print(String level, String format, Object[] args) {
                String text = String.valueOf(format);
                for (int i = 0; args != null && i < args.length; i++) {
                    int at = text.indexOf("{}");
                    text = at < 0 ? text + " " + args[i] : text.substring(0, at) + args[i] + text.substring(at + 2);
                }
                System.err.println("[" + level + "] " + name + ": " + text);
            }
        };
    }
}
