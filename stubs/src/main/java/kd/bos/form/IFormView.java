/*
 * Stand-in for the platform's form view: the page a plug-in works on (its model, controls, show
 * parameter, page cache and what it shows the user). kd.bos.mvc.form.FormView is the plain
 * implementation that records every call so that a caller can read it back.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String text);

    void showTipNotification(String text);

    void showSuccessNotification(String text);

    void showLoading(LocaleString text);

    void hideLoading();

    void sendFormAction(IFormView view);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> properties);

    void download(String url);

    void invokeOperation(String operateKey);

    void close();
}
