// Example host: plays the kd.bos host for one page from the command line.
package kd.hdtc.hrcc.example;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.RecordStore;

/**
 * Usage: FORMID [--data DIR] [--param k=v]... [--pk PK] ACTION...
 * A parameter or pk value like 12L is passed as a Long, anything else as a String.
 * Actions: set:key=value  set:entry.key[row]=value  row:entry=2[,3...]  click:key  item:toolbar.item
 * cell:entry.field[row]  f7:key[row]  op:key  yes  no  return:<true|false|rows:pk,..|[json]|text>
 * event:control.name=args  select:pk1,pk2  link:field[row]  tab:tabap=page  upload:panel=path
 * remove:panel=name  tick:key  countdown:key  close  child (go on with the last form the page showed)
 * parent (back to the page that opened the child)  open:FORMID (another page, in the same run)
 */
public class ExampleHost {
    private static final Pattern ROW = Pattern.compile("^(.*)\\[(\\d+)]$");

    public static void main(String[] args) {
        // POI logs through log4j-api; its simple logger keeps the console free of the "no implementation" warning.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        if (args.length == 0) {
            System.out.println("usage: FORMID [--data DIR] [--param k=v]... [--pk PK] ACTION...");
            return;
        }
        String formId = args[0];
        String dataDir = "example/data";
        Map<String, Object> params = new LinkedHashMap<>();
        Object pk = null;
        List<String> actions = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if ("--data".equals(args[i])) {
                dataDir = args[++i];
            } else if ("--param".equals(args[i])) {
                String[] kv = args[++i].split("=", 2);
                params.put(kv[0], typed(kv.length > 1 ? kv[1] : ""));
            } else if ("--pk".equals(args[i])) {
                pk = key(args[++i].replaceAll("L$", ""));
            } else {
                actions.add(args[i]);
            }
        }
        RecordStore.setDataDir(Paths.get(dataDir));
        FormView view = FormView.open(formId, params, pk);
        print("open " + formId + (pk == null ? "" : " pk=" + pk), view);
        Deque<FormView> openers = new ArrayDeque<>();
        for (String action : actions) {
            String note;
            if ("child".equals(action) && !view.getShownForms().isEmpty()) {
                // go on with the last form the page showed, opened as a full page
                FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
                openers.push(view);
                view = FormView.open(shown);
                print(action + " " + shown.getFormId(), view);
                continue;
            }
            if (action.startsWith("open:")) {
                // another page opened from the menu in the same run; parent goes back
                openers.push(view);
                view = FormView.open(action.substring(5), new LinkedHashMap<>(), null);
                print(action, view);
                continue;
            }
            if ("parent".equals(action) && !openers.isEmpty()) {
                // back to the page that opened the current child: what it showed since
                view = openers.pop();
                print(action + " " + view.getFormShowParameter().getFormId(), view);
                continue;
            }
            try {
                note = apply(view, action);
            } catch (RuntimeException e) {
                note = "! " + e;
            }
            print(action, view);
            if (note != null) {
                System.out.println("  " + note);
            }
        }
    }

    /** Applies one action; returns a line to print after the page's log, or null. */
    private static String apply(FormView view, String action) {
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        String left = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String right = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
        Matcher m = ROW.matcher(left);
        boolean hasRow = m.matches();
        String target = hasRow ? m.group(1) : left;
        int row = hasRow ? Integer.parseInt(m.group(2)) : 0;
        String last = target.substring(target.lastIndexOf('.') + 1);
        String first = target.contains(".") ? target.substring(0, target.indexOf('.')) : target;
        switch (verb) {
            case "set":
                Object value = convert(view, last, right);
                if (hasRow) {
                    view.setValue(last, value, row);
                } else {
                    view.setValue(last, value);
                }
                break;
            case "row": view.setCurrentRow(left, Arrays.stream(right.split(",")).mapToInt(Integer::parseInt).toArray()); break;
            case "click": view.click(arg); break;
            case "item": view.itemClick(first, last); break;
            case "cell": view.cellClick(first, last, row); break;
            case "f7": view.f7(last, row); break;
            case "op":
                OperationResult r = view.invokeOperation(arg);
                return "result: " + (r.isSuccess() ? "success" : "failed " + r.getMessage());
            case "yes": view.answerConfirm(true); break;
            case "no": view.answerConfirm(false); break;
            case "return": view.closeChild(returned(arg)); break;
            case "event": view.customEvent(first, left.substring(first.length() + 1), right); break;
            case "select": view.selectRows(keys(arg)); break;
            case "link": view.hyperLinkClick(target, row); break;
            case "tab": view.selectTab(left, right); break;
            case "upload": view.upload(left, new File(right).getName(), right); break;
            case "remove": view.removeFile(left, right); break;
            case "tick": view.tickProgress(arg); break;
            case "countdown": view.tickCountDown(arg); break;
            case "close": view.close(); break;
            default: return "! unknown action " + action;
        }
        return null;
    }

    private static void print(String title, FormView view) {
        System.out.println("== " + title);
        for (String line : view.drainLog()) {
            System.out.println("  " + line);
        }
    }

    /** Converts a typed-in value by the type of the page's field. */
    private static Object convert(FormView view, String key, String text) {
        if ("null".equals(text)) {
            return null;
        }
        IDataEntityProperty prop = ((FormDataModel) view.getModel()).findProperty(key);
        switch (prop instanceof FieldProp ? ((FieldProp) prop).getType() : "") {
            case "integer": return text.isEmpty() ? null : Integer.valueOf(text);
            case "long": case "bigint": return text.isEmpty() ? null : Long.valueOf(text);
            case "boolean": return Boolean.valueOf(text);
            case "basedata": return text.isEmpty() ? null : key(text);
            case "mulbasedata": return keys(text);
            default: return text;
        }
    }

    /** Data a closed child form returns: a Boolean, selected list rows, a JSON array, or plain text. */
    private static Object returned(String text) {
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("rows:")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object k : keys(text.substring(5))) {
                rows.add(new ListSelectedRow(k));
            }
            return rows;
        }
        if (text.startsWith("[")) {
            return JSON.parseArray(text);
        }
        return text;
    }

    private static Object typed(String text) {
        return text.matches("-?\\d+L") ? (Object) Long.valueOf(text.substring(0, text.length() - 1)) : text;
    }

    private static Object key(String text) {
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    private static Object[] keys(String text) {
        List<Object> list = new ArrayList<>();
        for (String s : text.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(key(s.trim()));
            }
        }
        return list.toArray();
    }

}
