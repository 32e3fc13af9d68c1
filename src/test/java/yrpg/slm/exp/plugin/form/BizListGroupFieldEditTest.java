/*
 * Opens group configuration 1 from the calc examples and checks its field combos, its filter
 * columns and its stored condition. It then enters a six-row condition, saves it, reopens the form
 * and checks how the long condition text is stored and read back.
 */
package yrpg.slm.exp.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.Store;

/** The group configuration form, opened, edited and saved through the form host. */
class BizListGroupFieldEditTest {

    private static FilterGrid grid(FormView view) {
        return view.getControl("yrpg_filtergridap");
    }

    @Test
    void combosColumnsAndSavedConditionRoundTrip() {
        Store.clear();
        Store.load("examples/data/calc.json");
        FormView view = FormHost.open("yrpg_bizlistgroupcfg", 1L);
        // describe() lists the combo's key=caption pairs, so a field with its caption can be found
        // as text.
        assertTrue(view.getControl("yrpg_e_bizlistfield").describe().contains("yrpg_chaindiscus=连锁分部"));
        assertTrue(view.getControl("yrpg_e_sumbill").describe().contains("yrpg_baseqty=数量"));
        assertTrue(grid(view).getFilterColumns().stream().anyMatch(c -> "yrpg_amount".equals(c.get("fieldName"))));
        for (Map<String, Object> column : grid(view).getFilterColumns()) {
            // None of the offered filter columns is a period field.
            assertFalse(column.get("fieldName").toString().contains("period"));
        }
        // the stored condition shows in the grid
        assertEquals("yrpg_chaindiscus", grid(view).getFilterGridState().getFilterCondition().getRows().get(0).getField());

        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Six rows whose serialized condition text runs past 254 characters.
            rows.append(i == 0 ? "" : ",").append("{\"field\":\"yrpg_collectioncode\",\"compare\":\"!=\",\"values\":[\"X").append(i).append("\"]}");
        }
        // Applies the condition to the grid as a user edit would, before the save operation.
        view.act(JSON.parseObject("{\"grid\":\"yrpg_filtergridap\",\"condition\":{\"rows\":[" + rows + "]}}"));
        view.operation("save");

        FormView again = FormHost.open("yrpg_bizlistgroupcfg", 1L);
        String tag = (String) again.getModel().getValue("yrpg_filtervalue_tag");
        // The full condition text is kept in the _tag field, while yrpg_filtervalue holds only its
        // first 254 characters.
        assertTrue(tag.length() > 254);
        assertEquals(tag.substring(0, 254), again.getModel().getValue("yrpg_filtervalue"));
        // The reopened grid rebuilds all six rows, in order, from the stored text.
        FilterCondition back = grid(again).getFilterGridState().getFilterCondition();
        assertEquals(6, back.getRows().size());
        assertEquals("X5", back.getRows().get(5).getValues().get(0));
    }
}
