// Stand-in for the platform's form runtime, reached from the service host: opens a form by its number
// (metadata/<form>.json: fields and entries, "controls", "operations", "plugin"), sets values, selects entry rows,
// clicks controls and runs operations, and answers each step with what the view then shows.
package kd.bos.form.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormHost {

    private FormView view;

    public Map<String, Object> open(String formId) {
        view = new FormView(formId);
        return view.state();
    }

    /** a header field, or the text typed into a code editor */
    public Map<String, Object> setValue(String key, Object value) {
        if (view().getControl(key) instanceof CodeEdit) {
            view.<CodeEdit>getControl(key).setText(value == null ? null : value.toString());
        } else {
            view.getModel().setValue(key, value);
        }
        return view.state();
    }

    /** a field of an entry row; missing rows are added first, as the user would */
    public Map<String, Object> setValue(String key, Object value, int row) {
        DynamicObjectCollection rows = view().model.entryOf(key);
        while (rows.size() <= row) {
            rows.addNew();
        }
        view.getModel().setValue(key, value, row);
        return view.state();
    }

    public Map<String, Object> selectRows(String gridKey, int[] rows) {
        view().<EntryGrid>getControl(gridKey).selectRows(rows);
        return view.state();
    }

    /** a click on a control; a control with an operation of the same key runs it */
    public Map<String, Object> click(String key) {
        Control control = view().getControl(key);
        if (control instanceof Button) {
            ((Button) control).click();
        }
        if (view.type.getOperationType(key) != null) {
            view.invokeOperation(key);
        }
        return view.state();
    }

    /** the open form, with what it showed before this step cleared */
    private FormView view() {
        if (view == null) {
            throw new KDBizException("no form is open");
        }
        view.message = null;
        view.notification = null;
        return view;
    }

    private static class FormView implements IFormView {

        private final String formId;
        private final MainEntityType type;
        private final FormModel model;
        private final Map<String, Control> controls = new LinkedHashMap<>();
        private final AbstractFormPlugin plugin;
        private String message;
        private String notification;

        FormView(String formId) {
            this.formId = formId;
            JSONObject meta;
            try (InputStream in = FormHost.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
                if (in == null) {
                    throw new KDBizException("form metadata not found: " + formId);
                }
                meta = JSON.parseObject(new String(EntityMetadataCache.readAll(in), StandardCharsets.UTF_8));
                type = EntityMetadataCache.getDataEntityType(formId);
                model = new FormModel(new DynamicObject(type));
                JSONObject specs = meta.getJSONObject("controls");
                for (String key : specs == null ? Collections.<String>emptySet() : specs.keySet()) {
                    String kind = specs.getString(key);
                    controls.put(key, "button".equals(kind) ? new Button(key) : "codeedit".equals(kind) ? new CodeEdit(key)
                        : "entrygrid".equals(kind) ? new EntryGrid(key) : new Control(key));
                }
                plugin = (AbstractFormPlugin) Class.forName(meta.getString("plugin")).getDeclaredConstructor().newInstance();
            } catch (IOException | ReflectiveOperationException e) {
                throw new KDBizException(e.toString());
            }
            plugin.setView(this);
            plugin.registerListener(new EventObject(this));
        }

        /** the form's operations here are of type donothing: nothing to do before the plug-in hears of it */
        void invokeOperation(String key) {
            if (type.getOperationType(key) == null) {
                throw new KDBizException("form " + formId + " has no operation " + key);
            }
            plugin.afterDoOperation(new AfterDoOperationEventArgs(key));
        }

        /** field values with entry rows, code editor texts, and the message or notification this step showed */
        Map<String, Object> state() {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("values", SerializationUtils.toMap(model.data));
            Map<String, Object> texts = new LinkedHashMap<>();
            for (Control control : controls.values()) {
                if (control instanceof CodeEdit && ((CodeEdit) control).getText() != null) {
                    texts.put(control.getKey(), ((CodeEdit) control).getText());
                }
            }
            state.put("texts", texts);
            if (message != null) {
                state.put("message", message);
            }
            if (notification != null) {
                state.put("notification", notification);
            }
            return state;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends Control> T getControl(String key) {
            return (T) controls.get(key);
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        public void showMessage(String message) {
            // a step may show several messages; the user sees them in turn
            this.message = this.message == null ? message : this.message + "\n" + message;
        }

        @Override
        public void showErrorNotification(String message) {
            this.notification = message;
        }

        /** the host answers with the model as it is, so there is nothing to refresh */
        @Override
        public void updateView() {
        }
    }

    private static class FormModel implements IDataModel {

        private final DynamicObject data;

        FormModel(DynamicObject data) {
            this.data = data;
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }

        @Override
        public void setValue(String key, Object value) {
            data.set(key, value);
        }

        @Override
        public void setValue(String key, Object value, int row) {
            entryOf(key).get(row).set(key, value);
        }

        @Override
        public void deleteEntryData(String entryKey) {
            data.getDynamicObjectCollection(entryKey).clear();
        }

        @Override
        public int[] batchCreateNewEntryRow(String entryKey, int count) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
            int[] indexes = new int[count];
            for (int i = 0; i < count; i++) {
                indexes[i] = rows.size();
                rows.addNew();
            }
            return indexes;
        }

        /** the rows of the entry that holds the field */
        DynamicObjectCollection entryOf(String field) {
            for (DynamicProperty property : data.getDataEntityType().getProperties().values()) {
                if (property.isCollection() && property.getItemType().getProperty(field) != null) {
                    return data.getDynamicObjectCollection(property.getName());
                }
            }
            throw new KDBizException("no entry of the form holds " + field);
        }
    }
}
