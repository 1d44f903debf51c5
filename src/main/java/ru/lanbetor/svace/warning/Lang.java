/*
 * Seven language constants, C_Cpp through Other, with no data or behavior.
 */
package ru.lanbetor.svace.warning;

public enum Lang {
	C_Cpp,
	Java,
	Kotlin,
	Go,
	CSharp,
	Internal,
	Other
}
