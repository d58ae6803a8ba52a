// Stand-in for the platform's form plug-in base: the view and model it works on, and the events it may handle.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;

public abstract class AbstractFormPlugin implements ClickListener {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void registerListener(EventObject e) {
    }

    /** this plug-in listens to the clicks of the buttons */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.<Button>getControl(key).addClickListener(this);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }
}
