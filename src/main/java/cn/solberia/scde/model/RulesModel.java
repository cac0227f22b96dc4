/*
 * Builds a list of field checks from map rows and tests one record against them, returning a
 * result for each failed check. SetVerifyRule turns a row into a VerifyRules entry, SetCheckData
 * supplies the record as a field-to-value map, and verify walks the entries in the order they were
 * added. Mode 0 matches the source value against a regex, mode 1 evaluates a JEXL expression over
 * it, and mode 2 runs a parameterised query through the JdbcTemplate and evaluates the expression
 * over the first row. SetCheckData must be called before verify, which reads the record for every
 * rule.
 */
package cn.solberia.scde.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class RulesModel
{
    /**
     * Used only by mode 2 rules to run their queries.
     */
    private JdbcTemplate MasterJdbcTemplate;
    private String sourceFieldName;
    private String targetFieldName;

    private ArrayList <VerifyRules>verifyRuleList;
    private Map<String,Object> verifyDataSet;
    /**
     * Turns true once any rule has been accepted, so callers can skip verify when the list stays
     * empty.
     */
    private boolean needVerify;

    public RulesModel(JdbcTemplate jdbcTemplate){
        this.MasterJdbcTemplate = jdbcTemplate;
        this.verifyRuleList = new ArrayList<VerifyRules>();
        this.needVerify  =false;
    }

    /**
     * Expects every key read here to be present with a non-null value, because each one is read
     * with toString, and the numeric keys must parse as integers.
     */
    public void SetVerifyRule(Map<?,?> verifyRule){
        VerifyRules rule = new VerifyRules();
        this.sourceFieldName = verifyRule.get("Source").toString();
        this.targetFieldName = verifyRule.get("Target").toString();
        rule.sourceFieldName = this.sourceFieldName;
        rule.targetFieldName = this.targetFieldName;
        rule.ruleCode = verifyRule.get("RuleCode").toString();
        rule.checkType = Integer.parseInt(verifyRule.get("Type").toString());
        rule.checkMode = Integer.parseInt(verifyRule.get("Mode").toString());
        rule.verifyRule = verifyRule.get("Rules").toString();
        rule.failDesc = verifyRule.get("FailDesc").toString();
        rule.sql = verifyRule.get("Sql").toString();
        rule.ID = Integer.parseInt(verifyRule.get("ID").toString());
        rule.VerifyType = Integer.parseInt(verifyRule.get("VerifyType").toString());
        rule.checkResult = false;
        // getTargetFieldName returns the most recently added row's target.
        rule.sqlParamList = null;
        // A rule with a blank expression, or mode 2 with blank SQL, is turned away: it is not kept
        // in the list and leaves needVerify as it was.
        if(StringUtils.isBlank(rule.verifyRule) || (rule.checkMode == 2 && StringUtils.isBlank(rule.sql))){
            return;
        }
        if(rule.checkMode == 2){
            // collect the ":name" placeholders of the SQL in order of appearance
            rule.sqlParamList = new ArrayList<String>();
            // Matches a colon followed by word characters, so "where a=:code and b=:type" yields
            // code then type; a name used twice is listed twice, giving one binding per
            // occurrence.
            Pattern pattern = Pattern.compile(":{1}\\w+");
            Matcher matcher = pattern.matcher(rule.sql);
            while(matcher.find()){
                String param = matcher.group(0);
                param = param.substring(1,param.length());
                rule.sqlParamList.add(param);
            }
            // An empty list is stored as null, and the parameter loop in verify guards against
            // that.
            if(rule.sqlParamList.size() == 0){
                rule.sqlParamList = null;
            }
        }
        this.verifyRuleList.add(rule);
        this.needVerify = true;
    }

    public void SetCheckData(Map<String,Object> dataSet){
        this.verifyDataSet = dataSet;
    }

    public boolean isNeedVerify(){
        return this.needVerify;
    }

    public String getTargetFieldName(){
        return this.targetFieldName;
    }

    public ArrayList <VerifyRules>getRuleList(){
        return this.verifyRuleList;
    }

    /**
     * Lets JEXL compare numerically: " 42 " becomes the Long 42, "3.5" becomes the Double 3.5, and
     * "abc" stays the original untrimmed string.
     */
    private static Object toJexlValue(String value){
        String text = value.trim();
        try {
            return Long.valueOf(text);
        }catch (NumberFormatException ex){
        }
        try {
            return Double.valueOf(text);
        }catch (NumberFormatException ex){
        }
        return value;
    }

    public ArrayList <VerifyResult> verify(){
        ArrayList<VerifyResult> resultSet = new ArrayList<VerifyResult>();
        nextRule:
        for(int i=0;i<this.verifyRuleList.size();i++){
            VerifyRules rule = this.verifyRuleList.get(i);
            // The source field must be present in the record, since its value is read with
            // toString.
            String verifyData = verifyDataSet.get(rule.sourceFieldName).toString();
            // checkEmpty is true when the value has any non-whitespace character; it is only
            // copied into the result.
            rule.checkEmpty = StringUtils.isNoneBlank(verifyData);
            if(rule.checkMode == 0){
                Pattern pattern = Pattern.compile(rule.verifyRule);
                // matches needs the whole value to fit, so the regex "\\d{6}" passes "123456" but
                // fails "1234567".
                rule.checkResult = pattern.matcher(verifyData).matches();
            }else if(rule.checkMode == 1){
                String express = rule.verifyRule;
                JexlContext context = new MapContext();
                // The expression sees the value under the source field's own name, for example
                // "amount > 0" with amount set from the record.
                context.set(rule.sourceFieldName, toJexlValue(verifyData));
                JexlEngine jexlEngine = new JexlEngine();
                Expression exp = jexlEngine.createExpression(express);
                // The expression has to evaluate to a Boolean for this cast to succeed.
                rule.checkResult = (Boolean) exp.evaluate(context);
            }else if(rule.checkMode == 2){
                String sql = rule.sql;
                List<Object> args = new ArrayList<Object>();
                for(int j=0;rule.sqlParamList != null && j<rule.sqlParamList.size();j++){
                    String param = rule.sqlParamList.get(j);
                    if(!verifyDataSet.containsKey(param)){
                        // a missing parameter passes the rule without running its query
                        rule.checkResult = true;
                        continue nextRule;
                    }
                    String value = verifyDataSet.get(param).toString();
                    // bind the value instead of pasting it into the SQL text
                    sql = sql.replaceFirst(":"+param,"?");
                    args.add(value);
                }
                List<Map<String,Object>> rows = null;
                try {
                    rows = MasterJdbcTemplate.queryForList(sql, args.toArray());
                }catch (DataAccessException ex){
                    ex.printStackTrace();
                    // A query failure ends the run and returns only the failures gathered so far;
                    // this rule and later ones go unreported.
                    return resultSet;
                }
                // A query returning no rows fails the rule without evaluating the expression.
                if(rows.size() == 0){
                    rule.checkResult = false;
                }else {
                    String express = rule.verifyRule;
                    JexlContext context = new MapContext();
                    // Only the first row is used, with each column label as a variable, so "select
                    // count(*) as n" makes "n > 0" testable.
                    Map<String, Object> rowData = rows.get(0);
                    for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // a NULL column becomes a null variable
                        context.set(key, value == null ? null : toJexlValue(value.toString()));
                    }
                    JexlEngine jexlEngine = new JexlEngine();
                    Expression exp = jexlEngine.createExpression(express);
                    rule.checkResult = (Boolean) exp.evaluate(context);
                }
            }
            // Only failed rules are reported, so an empty list means every evaluated rule passed.
            if(!rule.checkResult) {
                VerifyResult result = new VerifyResult();
                result.ID = rule.ID;
                result.VerifyType = rule.VerifyType;
                result.ruleCode = rule.ruleCode;
                result.FieldName = rule.sourceFieldName;
                result.failDesc = rule.failDesc;
                result.checkResult = rule.checkResult;
                result.checkEmpty = rule.checkEmpty;
                resultSet.add(result);
            }
        }
        return resultSet;
    }
}
