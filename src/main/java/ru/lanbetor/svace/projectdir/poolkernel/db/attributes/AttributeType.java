package ru.lanbetor.svace.projectdir.poolkernel.db.attributes;

import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit;

/**
 * возможные виды атрибутов.
 * Из имени однозначно восстанавливается вид.
 */
public enum AttributeType {
	STATUS,
	COMMENT,
	/**
	 * имя начинается с точки
	 */
	INTERNAL,
	/**
	 * имя не начинается с точки
	 */
	EXTERNAL;
	
	/**
	 * Расчет вида атрибута по его имени
	 */
	public static AttributeType fromAttribute(String attribute){
		// Names starting with "." are internal, with the comment and status keys singled out
		// first. Any other name is EXTERNAL, and a null name throws NullPointerException.
		if(attribute.startsWith(".")){
			if(attribute.equals(AttributeWarnCommit.InternalFields.COMMENT.attributeKey))
				return COMMENT;
			else if(attribute.equals(AttributeWarnCommit.InternalFields.STATUS.attributeKey))
				return STATUS;
			return INTERNAL;
		}
		else
			return EXTERNAL;
	}
}
