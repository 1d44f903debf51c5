/*
 * A settings element whose name can be changed after creation.
 */
package ru.lanbetor.svace.settings;

interface MutableSettingsElement extends SettingsElement {
    void setName(String name);
}
