/*
 * Runs a command-line demo that loads three rules, one each in regex, expression and SQL mode. It
 * turns name=value arguments into one row, verifies that row and prints each reported failure, or
 * a pass message when none is reported. The rule and database helpers are also used by the test
 * class.
 */
package cn.solberia.scde.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Checks one data row, given as name=value arguments, against one rule of each Mode on an
 * in-memory H2 database.
 */
public class RulesExample
{
    /**
     * Builds the key/value map that SetVerifyRule reads, with RuleCode, Target and FailDesc
     * derived from the arguments; for example, id 3 and source code give R3 and codeTarget.
     */
    static Map<String,Object> rule(int id, String source, int mode, String rules, String sql){
        Map<String,Object> rule = new HashMap<String,Object>();
        rule.put("ID", id);
        rule.put("VerifyType", 1);
        rule.put("RuleCode", "R" + id);
        rule.put("Source", source);
        rule.put("Target", source + "Target");
        rule.put("Type", 0);
        rule.put("Mode", mode);
        rule.put("Rules", rules);
        rule.put("Sql", sql);
        rule.put("FailDesc", source + " fails " + rules);
        return rule;
    }

    static JdbcTemplate database(){
        // The true flag suppresses closing of the single connection, so the unnamed in-memory
        // database and its table outlive each query; each call gets its own fresh database.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(new SingleConnectionDataSource("jdbc:h2:mem:", true));
        jdbcTemplate.execute("create table dept(code varchar(10), id int, staff int)");
        // Code A1 has two rows, staff 12 at id 1 and staff 3 at id 2, so a query ordered by id
        // returns 12 first.
        jdbcTemplate.update("insert into dept values ('A1', 1, 12), ('A1', 2, 3), ('B2', 1, 4)");
        return jdbcTemplate;
    }

    public static void main(String[] args){
        RulesModel model = new RulesModel(database());
        model.SetVerifyRule(rule(1, "code", 0, "[A-Z]\\d", ""));
        model.SetVerifyRule(rule(2, "age", 1, "age >= 18 && age < 100", ""));
        model.SetVerifyRule(rule(3, "code", 2, "STAFF > 5", "select staff from dept where code=:code order by id"));
        Map<String,Object> data = new HashMap<String,Object>();
        for(String arg : args){
            // A limit of 2 keeps any later equals signs inside the value; each argument needs at
            // least one equals sign, or pair[1] is out of range.
            String[] pair = arg.split("=", 2);
            data.put(pair[0], pair[1]);
        }
        model.SetCheckData(data);
        // The returned list holds only failures, so an empty list means every rule passed.
        List<VerifyResult> results = model.verify();
        for(VerifyResult result : results){
            System.out.println("failed: ID " + result.ID + ", " + result.ruleCode + ", field " + result.FieldName
                    + ": " + result.failDesc + " (checkEmpty " + result.checkEmpty + ")");
        }
        if(results.isEmpty()){
            System.out.println("all rules passed");
        }
    }
}
