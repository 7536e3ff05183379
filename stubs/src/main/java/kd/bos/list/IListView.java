// Stand-in for the kd.bos host: the page of a list
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    void refresh();
}
