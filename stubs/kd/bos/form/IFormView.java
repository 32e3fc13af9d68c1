// Stand-in for the host platform: what a plug-in sees of its form's view (kd.bos.host.FormView implements it).
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void showMessage(String title, String message, MessageTypes type);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);
}
