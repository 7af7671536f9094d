// Stand-in for the platform: an open form.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * It holds the model, controls and plug-ins, records what the plug-ins tell it as client actions,
 * and runs operations.
 */
public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
            "kd.bos.form.field.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.report."};
    protected final FormShowParameter parameter;
    protected final MainEntityType meta;
    protected final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private final String pageId = ID.genStringId();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private FormView parent;
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, MainEntityType meta) {
        this.parameter = parameter;
        this.meta = meta;
        this.model = new FormDataModel(meta, this);
        SessionManager.getCurrent().register(this);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public void setParent(FormView parent) {
        this.parent = parent;
    }

    public ClientViewProxy getClientProxy() {
        return clientProxy;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The forms shown by this one that the host opened. */
    public List<FormView> getChildren() {
        return children;
    }

    public ConfirmCallBackListener getConfirm() {
        return confirm;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** createNewData, afterCreateNewData and afterBindData, the last open events. */
    public void load() {
        BizDataEventArgs args = new BizDataEventArgs();
        fire(p -> p.createNewData(args));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (args.getDataEntity() != null) {
            model.setDataEntity(args.getDataEntity());
        } else if (pk != null) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, meta.getName()));
        }
        EventObject e = new EventObject(this);
        fire(p -> p.afterCreateNewData(e));
        fire(p -> p.afterBindData(e));
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public FormDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** A control has the class its metadata names ("controls": {"key": "Tab"}); an entry has a grid. */
    protected Control createControl(String key) {
        JSONObject declared = meta.getMeta().getJSONObject("controls");
        String cls = declared != null ? declared.getString(key) : null;
        if (cls == null && meta.getMeta().getJSONObject("entries") != null && meta.getMeta().getJSONObject("entries").containsKey(key)) {
            cls = "EntryGrid";
        }
        Control control = new Control();
        for (String pkg : CONTROL_PACKAGES) {
            try {
                control = cls == null ? control : (Control) Class.forName(pkg + cls).getDeclaredConstructor().newInstance();
                break;
            } catch (ReflectiveOperationException ignored) {
                // try the next package
            }
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return meta.getName();
    }

    public String getServiceAppId(String pageId) {
        return "bos";
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? (T) clientProxy : null;
    }

    public void showTipNotification(String msg) {
        clientProxy.addAction("showTipNotification", msg);
    }

    public void showTipNotification(String msg, int duration) {
        // The duration is ignored here, so the tip is recorded exactly as the one-argument form
        // records it; the platform keeps the tip up for the given duration.
        showTipNotification(msg);
    }

    public void showErrorNotification(String msg) {
        clientProxy.addAction("showErrorNotification", msg);
    }

    public void showSuccessNotification(String msg) {
        clientProxy.addAction("showSuccessNotification", msg);
    }

    public void showMessage(String msg) {
        clientProxy.addAction("showMessage", msg);
    }

    public void showMessage(String msg, String detail, MessageTypes type) {
        // The message type is dropped and the detail is joined to the message after a line break,
        // so an error box and an information box are recorded alike.
        clientProxy.addAction("showMessage", msg + "\n" + detail);
    }

    public void showErrMessage(String msg, String detail) {
        clientProxy.addAction("showErrMessage", msg + "\n" + detail);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // The options and the confirm type are ignored; only the listener is kept, so a single
        // pending confirm is held and a later call replaces it.
        confirm = listener;
        clientProxy.addAction("showConfirm", msg);
    }

    /** Records the form; one with metadata is opened too, as a child of this view. */
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        clientProxy.addAction("showForm", p.toString());
        kd.bos.mvc.ExampleHost.openShown(this, p);
    }

    public void setEnable(Boolean enable, String... keys) {
        clientProxy.addAction("setEnable", String.join(",", keys) + "=" + enable);
    }

    public void setVisible(Boolean visible, String... keys) {
        clientProxy.addAction("setVisible", String.join(",", keys) + "=" + visible);
    }

    public void download(String url) {
        clientProxy.addAction("download", url);
    }

    public void openUrl(String url) {
        clientProxy.addAction("openUrl", url);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void setReturnData(Object data) {
        returnData = data;
    }

    /** Closes the form; the plug-in that showed it hears of it with the returned data. */
    public void close() {
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        clientProxy.addAction("close", pageId);
        SessionManager.getCurrent().unregister(this);
        if (parent != null && parameter.getCloseCallBack() != null) {
            kd.bos.mvc.ExampleHost.closed(parent, parameter, returnData);
        }
    }

    public void updateView() {
        clientProxy.addAction("updateView", null);
    }

    public void updateView(String key) {
        clientProxy.addAction("updateView", key);
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The platform's operation flow: beforeDoOperation, the operation, afterDoOperation. */
    public OperationResult invokeOperation(String operateKey) {
        FormOperate op = new FormOperate(operateKey, meta);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = execute(op, before.getListSelectedData());
        if ("save".equals(op.getType()) && result.isSuccess()) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    protected OperationResult execute(FormOperate op, ListSelectedRowCollection selected) {
        DynamicObject bill = model.getDataEntity();
        return op.execute(bill.getPkValue() == null ? Collections.emptyList() : Collections.singletonList(bill.getPkValue()), bill);
    }
}
