/*
 * Contract for suppressing one warning record with a reason and checker, then printing statistics.
 */
package ru.lanbetor.svace.warning;

public interface IWarnSuppressor {
	
	void suppress(WarningRecord wRec, SuppressMethod reason, WarningClass checker, String warnClass);

    void printSuppressStat();
}
