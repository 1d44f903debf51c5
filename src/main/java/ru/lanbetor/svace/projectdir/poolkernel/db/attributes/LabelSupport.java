/*
 * Turns an attribute name, and optionally its value, into display labels, choosing the labels by
 * the attribute kind that AttributeType derives from the name.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.attributes;

import ru.lanbetor.svace.warning.EvalWarningStatus;

public class LabelSupport {
	
	public static String getAttributeDisplayName(String attrName)
	{
		return getAttributeDisplayNameVal(attrName,null,false)[0];
	}
	
	public static String[] getAttributeDisplayNameVal(String attrName,String attrVal)
	{
		return getAttributeDisplayNameVal(attrName,attrVal,true);
	}
	
	private static String[] getAttributeDisplayNameVal(String attrName,String attrVal, boolean doFillValue)
	{
		String[] result = new String[2];
		switch(AttributeType.fromAttribute(attrName))
		{
		case STATUS:
			result[0] = "Status";
			// getAttributeDisplayName passes false here, so no status value is parsed; the other
			// kinds copy the value, which is null in that call.
			if(doFillValue){
				EvalWarningStatus warnStatus = EvalWarningStatus.fromString(attrVal);
				result[1] = warnStatus.getDisplayName();
			}
			break;
		case COMMENT:
			result[0] = "Comment";
			result[1] = attrVal;
			break;
		case INTERNAL:
			result[0]="Svace internal attribute";
			result[1]=attrVal;
			break;
		default:
			result[0]=attrName;
			result[1]=attrVal;
			break;
		}
		return result;
	}
}
