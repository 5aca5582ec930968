/*
 * Part of the platform stand-in: the plain form view. It holds a data model and the show parameter
 * the form was opened with, and records what a plug-in does to it (visibility, enabled state,
 * notifications, forms shown, page cache, control metadata, downloads, operations, closing) so
 * that a caller can read it back. A control is the one the host added under its key, else one
 * made on first use, of the class that the schema resource names ("control.<entity>.<key>" or
 * "control.<key>"), a plain Control otherwise.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.orm.datastore.EntityStore;

public class FormView implements IFormView {
    private static final AtomicLong PAGES = new AtomicLong();

    private final IDataModel model;
    private final FormShowParameter formShowParameter;
    private final String pageId;
    private IFormView parentView;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, List<String>> notifications = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<IFormView> formActionsSent = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private LocaleString loadingText;
    private boolean closed;

    public FormView(IDataModel model) {
        this(model, new FormShowParameter());
    }

    public FormView(IDataModel model, FormShowParameter formShowParameter) {
        this.model = model;
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getFormId() == null) {
            formShowParameter.setFormId(model.getDataEntity().getEntityNumber());
        }
        this.pageId = formShowParameter.getPageId() != null ? formShowParameter.getPageId()
            : "page" + PAGES.incrementAndGet();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String kind = EntityStore.schema("control." + getEntityId() + "." + key);
            if (kind == null) {
                kind = EntityStore.schema("control." + key);
            }
            try {
                control = kind == null ? new Control(key)
                    : (Control) Class.forName(kind.trim()).getConstructor(String.class).newInstance(key);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make control " + key + " of " + kind, e);
            }
            addControl(control);
        }
        return (T) control;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /** The entity of the form's data. */
    @Override
    public String getEntityId() {
        return model.getDataEntity().getEntityNumber();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** Whether a control was last shown or hidden, null if never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** Whether a control was last enabled or disabled, null if never set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showErrorNotification(String text) {
        notify("error", text);
    }

    @Override
    public void showTipNotification(String text) {
        notify("tip", text);
    }

    @Override
    public void showSuccessNotification(String text) {
        notify("success", text);
    }

    private void notify(String kind, String text) {
        notifications.computeIfAbsent(kind, k -> new ArrayList<>()).add(text);
    }

    /** The texts shown in notifications of a kind ("error", "tip", "success"), in order. */
    public List<String> getNotifications(String kind) {
        List<String> texts = notifications.get(kind);
        return texts == null ? new ArrayList<>() : texts;
    }

    @Override
    public void showLoading(LocaleString text) {
        loadingText = text;
    }

    @Override
    public void hideLoading() {
        loadingText = null;
    }

    /** The loading text shown now, null when none is shown. */
    public LocaleString getLoadingText() {
        return loadingText;
    }

    @Override
    public void sendFormAction(IFormView view) {
        formActionsSent.add(view);
    }

    /** The views whose pending changes this view sent, in order. */
    public List<IFormView> getFormActionsSent() {
        return formActionsSent;
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> properties) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(properties);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    @Override
    public void invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
