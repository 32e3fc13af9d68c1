// Stand-in for the host platform: a text with its zh_CN value (the only language used here).
package kd.bos.dataentity.entity;

public class LocaleString {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public void setLocaleValue_zh_CN(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
