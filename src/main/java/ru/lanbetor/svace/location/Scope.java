package ru.lanbetor.svace.location;

/**
 * The scope a symbol or variable is declared in.
 */
public interface Scope {
}
