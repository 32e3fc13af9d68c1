// Stand-in for the host platform: which fields of an entity a filter grid offers.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType mainEntityType;
    private boolean needMulBasedataField;

    public GetFilterFieldsParameter(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public boolean isNeedMulBasedataField() {
        return needMulBasedataField;
    }

    public void setNeedMulBasedataField(boolean needMulBasedataField) {
        this.needMulBasedataField = needMulBasedataField;
    }
}
