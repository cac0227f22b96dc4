/*
 * Public mutable fields describe one verification rule: its source and target fields, mode, rule
 * text and failure text, plus optional SQL and its ordered placeholder names in sqlParamList.
 */
package cn.solberia.scde.model;

import java.util.ArrayList;

public class VerifyRules
{
    public String sourceFieldName;
    public String targetFieldName;
    public String ruleCode;
    public int checkType;
    public int checkMode;
    public String verifyRule;
    public String failDesc;
    public String sql;
    public int ID;
    public int VerifyType;
    public boolean checkResult;
    public boolean checkEmpty;
    public ArrayList<String> sqlParamList;
}
