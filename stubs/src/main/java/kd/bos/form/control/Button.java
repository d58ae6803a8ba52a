// Stand-in for the platform's button: a click calls its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {

    private final List<ClickListener> listeners = new ArrayList<>();

    public Button(String key) {
        super(key);
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** what the platform does when the user clicks the button */
    public void click() {
        for (ClickListener listener : listeners) {
            listener.click(new EventObject(this));
        }
    }
}
