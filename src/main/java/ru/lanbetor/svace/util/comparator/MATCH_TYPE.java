package ru.lanbetor.svace.util.comparator;

/**
 * How finely two warnings must agree to count as matched.
 */
public enum MATCH_TYPE {
	PESSIMISTIC, //warning-wise
	MIDDLE, //line-wise
	OPTIMISTIC //step-wise
}
