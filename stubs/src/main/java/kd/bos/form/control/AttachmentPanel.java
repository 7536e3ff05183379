// Stand-in for the kd.bos host: a panel holding uploaded files
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<Map<String, Object>> files = new ArrayList<>();

    public void addUploadListener(UploadListener listener) { listeners.add(listener); }
    public List<Map<String, Object>> getAttachmentData() { return files; }

    public void fireUpload(Map<String, Object> file) {
        files.add(file);
        for (UploadListener l : new ArrayList<>(listeners)) { l.afterUpload(new UploadEvent(this, new Object[]{file}, key)); }
    }

    /** Removes a file as the user would: listeners and the panel's count field follow. */
    public void remove(Map<String, Object> file) { view.removeFile(key, (String) file.get("name")); }

    public void fireRemove(Map<String, Object> file) {
        files.remove(file);
        for (UploadListener l : new ArrayList<>(listeners)) { l.remove(new UploadEvent(this, new Object[]{file}, key)); }
    }
}
