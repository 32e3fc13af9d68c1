/*
 * Drives the mobile business-list form as user 1, on data loaded from forms.json. Filter fields
 * are set on the view, the search button is clicked, and the rows of the mobile table control are
 * read back. The month window starts at the last 26th, so expectations branch on today's day of
 * month. The 27th is the case where the window holds only yesterday.
 */
package yrpg.slm.re.plugin.report.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.Store;

class ReBusinessListReportListMobDataPluginTest {
    /** The month window [last 26th, today) starts at last month's 26th on the 26th and holds only yesterday on the 27th. */
    private static final int DAY = LocalDate.now().getDayOfMonth();
    private FormView view;

    @BeforeEach
    void open() {
        Store.clear();
        Store.load("examples/data/forms.json");
        // The user is set before the form opens, since the rows are those of the current user and
        // their delegated user.
        RequestContext.get().setCurrUserId(1);
        view = FormHost.open("yrpg_rebusinesslist_mob", null);
    }

    private List<MobTableRowData> rows() {
        return ((MobTable) view.getControl("yrpg_mobtableap")).getRows();
    }

    @Test
    void searchWithChosenFiltersShowsThePanelAndFillsTheTable() {
        assertEquals(Boolean.FALSE, view.isVisible("yrpg_flexpanelap2"));
        // Before any search, the table has no rows at all: getRows gives null, not an empty list.
        assertNull(rows());
        view.set("yrpg_createorg", Arrays.asList(101L), 0);
        view.set("yrpg_branchoffic", Arrays.asList(4L), 0);
        view.set("yrpg_terminal", Arrays.asList(201L, 203L), 0);
        view.set("yrpg_mainproductnew", Arrays.asList(26L), 0);
        view.click("yrpg_search_button");
        assertEquals(Boolean.TRUE, view.isVisible("yrpg_flexpanelap2"));
        assertEquals(1, rows().size());
        // yesterday 24 x 0.5 boxes; the month adds 8 x 0.5 of the day before
        assertEquals("[0] yrpg_createorgname=华东公司 yrpg_branchofficename=赵六 yrpg_terminalpersonname=张三"
                + " yrpg_terminalname=苏州一号店 yrpg_mainproductnewname=零卡 yrpg_actual_sales_box_day=12.0"
                + " yrpg_actual_sales_box_mon=" + (DAY == 27 ? "12.0" : "16.0"), rows().get(0).toString());
    }

    @Test
    void emptyChoicesLeaveTheirDimensionUnfiltered() {
        view.click("yrpg_search_button");
        // the user's and the delegated user's rows of both orgs; not another user's, not today's or older ones
        assertEquals(DAY == 27 ? 2 : 3, rows().size());
        if (DAY != 27) {
            assertEquals("李四 南京二号店 null 10.00", text(rows().get(1)));
        }
        // Choosing terminal 203 alone narrows the search to one row, while the other empty choices
        // still filter nothing.
        view.set("yrpg_terminal", Arrays.asList(203L), 0);
        view.click("yrpg_search_button");
        assertEquals(1, rows().size());
        assertEquals("张三 广州一号店 5.0 5.0", text(rows().get(0)));
    }

    private static String text(MobTableRowData row) {
        return row.getValue("yrpg_terminalpersonname") + " " + row.getValue("yrpg_terminalname") + " "
                + row.getValue("yrpg_actual_sales_box_day") + " " + row.getValue("yrpg_actual_sales_box_mon");
    }
}
