// Stand-in for the platform's click listener of form controls.
package kd.bos.form.control.events;

import java.util.EventListener;
import java.util.EventObject;

public interface ClickListener extends EventListener {

    default void click(EventObject evt) {
    }
}
