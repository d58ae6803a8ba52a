// Stand-in for the platform's form view: controls, data model and what the form shows the user.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    void showMessage(String message);

    void showErrorNotification(String message);

    void updateView();
}
