// Stand-in for the host platform (kd.bos.*), written for this project: form host.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** An open form: its show parameter, controls by key, their visibility, and the tips shown. */
public class FormView {
    private final FormShowParameter showParameter;
    private final Map<String, Object> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private Consumer<String> tipListener;

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void setVisible(boolean value, String... keys) {
        for (String key : keys) visible.put(key, value);
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public void showTipNotification(String text) {
        tips.add(text);
        if (tipListener != null) tipListener.accept(text);
    }

    /**
     * The duration is ignored in this stub, which only records the text, whereas the host form
     * uses it for how long the tip stays shown.
     */
    public void showTipNotification(String text, int milliseconds) {
        showTipNotification(text);
    }

    public void setTipListener(Consumer<String> tipListener) {
        this.tipListener = tipListener;
    }
}
