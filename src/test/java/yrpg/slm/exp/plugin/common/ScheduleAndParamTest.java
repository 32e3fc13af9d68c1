/*
 * Checks judgeRepeate and getNumberByStaticCode against params.json, which is loaded once and only
 * read.
 */
package yrpg.slm.exp.plugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;

/** Open scheduled tasks of a job in the last day, and parameters by static code. */
class ScheduleAndParamTest {

    @BeforeAll
    static void load() {
        Store.clear();
        Store.load("src/test/resources/data/params.json");
    }

    @Test
    void judgeRepeateSeesBeginOrReadyTasksOfTheLastDay() {
        // JOB_A and JOB_C have begin or ready tasks in the window. JOB_B has none, and JOB_X is
        // unknown.
        assertTrue(CommonUtils.judgeRepeate("JOB_A"));
        assertTrue(CommonUtils.judgeRepeate("JOB_C"));
        assertFalse(CommonUtils.judgeRepeate("JOB_B"));
        assertFalse(CommonUtils.judgeRepeate("JOB_X"));
    }

    @Test
    void numberByStaticCode() {
        assertEquals("FA-001", CommonUtils.getNumberByStaticCode("SLM_PLAN"));
        // An unknown code gives an empty string, not null.
        assertEquals("", CommonUtils.getNumberByStaticCode("NO_SUCH_CODE"));
    }
}
