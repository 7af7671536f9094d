// Stand-in for the platform: the view of a list.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ITreeListView getTreeListView();
}
