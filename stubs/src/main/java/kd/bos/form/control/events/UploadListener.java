// Stand-in for the kd.bos host: listener of attachment-panel uploads and removals
package kd.bos.form.control.events;

public interface UploadListener {
    void afterUpload(UploadEvent evt);
    void remove(UploadEvent evt);
}
