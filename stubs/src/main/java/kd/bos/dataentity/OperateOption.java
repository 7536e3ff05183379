// Stand-in for the kd.bos host: options (string variables) passed along with an operation
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() { return new OperateOption(); }

    public void setVariableValue(String name, String value) { variables.put(name, value); }

    public String getVariableValue(String name) { return variables.get(name); }

    public boolean containsVariable(String name) { return variables.containsKey(name); }

    public Map<String, String> getVariables() { return variables; }
}
