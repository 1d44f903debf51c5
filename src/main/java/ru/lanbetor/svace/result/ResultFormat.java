/*
 * Selects one of three result formats; no behaviour is attached to them.
 */
package ru.lanbetor.svace.result;

public enum ResultFormat {
    Text,
    QuickFix,
    GNU;


}
