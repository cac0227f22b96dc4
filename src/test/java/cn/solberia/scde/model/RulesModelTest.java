/*
 * Tests what RulesModel keeps when rules are loaded, how each mode decides pass or fail, and what
 * verify reports. Each test loads rules built by RulesExample.rule and then calls failedIds. That
 * helper sets the row and collects the IDs of the reported failures in order.
 */
package cn.solberia.scde.model;

import static cn.solberia.scde.model.RulesExample.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RulesModelTest
{
    /**
     * JUnit creates a new instance for each test, so each test gets its own model and its own
     * in-memory database.
     */
    private final RulesModel model = new RulesModel(RulesExample.database());

    /**
     * Takes alternating name and value strings, as the command line would; an odd count goes past
     * the end at pairs[i+1].
     */
    private List<Integer> failedIds(String... pairs){
        Map<String,Object> data = new HashMap<String,Object>();
        for(int i=0;i<pairs.length;i+=2){
            data.put(pairs[i], pairs[i+1]);
        }
        model.SetCheckData(data);
        List<Integer> ids = new ArrayList<Integer>();
        for(VerifyResult result : model.verify()){
            ids.add(result.ID);
        }
        return ids;
    }

    @Test
    public void loadingKeepsPlaceholdersInOrderAndTurnsAwayEmptyRows(){
        assertFalse(model.isNeedVerify());
        model.SetVerifyRule(rule(1, "code", 2, "CNT > 0", "select count(*) as cnt from dept where code=:code and id=:id"));
        // Rules 2 to 5 have blank rule text, or a mode 2 rule with empty or blank SQL, and the
        // size check below shows that none of them is kept.
        model.SetVerifyRule(rule(2, "age", 1, "", ""));
        model.SetVerifyRule(rule(3, "code", 2, "CNT > 0", ""));
        model.SetVerifyRule(rule(4, "age", 1, " ", ""));
        model.SetVerifyRule(rule(5, "code", 2, "CNT > 0", " "));
        assertTrue(model.isNeedVerify());
        assertEquals(1, model.getRuleList().size());
        // Placeholders are listed in the order they appear in the SQL.
        assertEquals(Arrays.asList("code", "id"), model.getRuleList().get(0).sqlParamList);
        // Code A1 with id 2 matches one row, so the count is 1 and CNT > 0 passes.
        assertEquals(Arrays.asList(), failedIds("code", "A1", "id", "2", "age", "42"));
    }

    @Test
    public void mode0MatchesTheWholeValue(){
        model.SetVerifyRule(rule(1, "code", 0, "[A-Z]\\d", ""));
        assertEquals(Arrays.asList(), failedIds("code", "A1"));
        // The value xA1x contains a match yet fails, so the pattern must cover the whole value.
        assertEquals(Arrays.asList(1), failedIds("code", "xA1x"));
    }

    @Test
    public void mode1ComparesNumericTextAsNumbers(){
        model.SetVerifyRule(rule(1, "age", 1, "age > 4", ""));
        // With spaces around it, 42 still passes, and 4.5 > 4 shows that decimals compare as
        // numbers; 3 fails.
        assertEquals(Arrays.asList(), failedIds("age", " 42 "));
        assertEquals(Arrays.asList(), failedIds("age", "4.5"));
        assertEquals(Arrays.asList(1), failedIds("age", "3"));
    }

    @Test
    public void mode2BindsTheRowAndChecksTheFirstResultRow(){
        model.SetVerifyRule(rule(1, "code", 2, "STAFF > 5", "select staff from dept where code=:code order by id"));
        model.SetVerifyRule(rule(2, "code", 2, "STAFF > 5", "select max(staff) as staff from dept where code=:code"));
        // For A1, the first ordered row has staff 12 and the maximum is also 12, both above 5.
        assertEquals(Arrays.asList(), failedIds("code", "A1"));
        // No row has code Z'9, so both rules fail; both IDs appear, so the quote did not raise a
        // database error that would end the report.
        assertEquals(Arrays.asList(1, 2), failedIds("code", "Z'9"));
    }

    @Test
    public void mode2PassesOnAMissingParameterAndGoesOn(){
        model.SetVerifyRule(rule(1, "code", 2, "CNT > 0", "select count(*) as cnt from dept where code=:code and id=:missing"));
        model.SetVerifyRule(rule(2, "age", 1, "age > 100", ""));
        // Rule 1 names :missing, which the row lacks, and is not reported; rule 2 still runs and
        // fails because 42 is not above 100.
        assertEquals(Arrays.asList(2), failedIds("code", "A1", "age", "42"));
    }

    @Test
    public void reportHoldsOnlyFailuresUntilADatabaseError(){
        model.SetVerifyRule(rule(1, "code", 0, "[A-Z]\\d", ""));
        model.SetVerifyRule(rule(2, "note", 0, "\\d+", ""));
        model.SetVerifyRule(rule(3, "code", 7, "x", ""));
        model.SetVerifyRule(rule(4, "code", 2, "X > 0", "select x from nowhere"));
        model.SetVerifyRule(rule(5, "code", 0, "\\d", ""));
        // Rule 1 passes, rule 2 fails on a blank note and rule 3's unknown mode 7 is reported.
        // Rule 4 queries a missing table, which ends verification, so rule 5, which A1 would fail,
        // is never reported.
        assertEquals(Arrays.asList(2, 3), failedIds("code", "A1", "note", " "));
        // A second verify on the same row gives the same list, so each entry can be checked field
        // by field.
        List<VerifyResult> results = model.verify();
        VerifyResult blank = results.get(0);
        assertEquals(1, blank.VerifyType);
        assertEquals("R2", blank.ruleCode);
        assertEquals("note", blank.FieldName);
        assertEquals("note fails \\d+", blank.failDesc);
        assertFalse(blank.checkEmpty);
        // The entry for the mode 7 rule has checkEmpty true, unlike the failure on a blank value.
        assertTrue(results.get(1).checkEmpty);
    }
}
