/*
 * Plain record of one rule's outcome for a checked field, with public mutable fields.
 */
package cn.solberia.scde.model;

public class VerifyResult
{
    public int ID;
    public int VerifyType;
    public String ruleCode;
    public String FieldName;
    public String failDesc;
    public boolean checkResult;
    public boolean checkEmpty;
}
