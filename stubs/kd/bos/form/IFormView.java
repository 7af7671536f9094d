// Stand-in for the platform: what a plug-in can tell its form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    String getServiceAppId(String pageId);

    <T> T getService(Class<T> type);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int duration);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrMessage(String msg, String detail);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void download(String url);

    void openUrl(String url);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void close();

    void updateView();

    void updateView(String key);

    OperationResult invokeOperation(String operateKey);
}
