// Stand-in for the host platform: the button a user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
    Cancel(2), Yes(6);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MessageBoxResult of(int value) {
        for (MessageBoxResult result : values()) {
            if (result.value == value) {
                return result;
            }
        }
        throw new IllegalArgumentException("no message box result " + value);
    }
}
