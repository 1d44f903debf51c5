/*
 * Holds a group of settings elements that live in the fields of a subclass, plus the public fields
 * of an optional extension object, and reaches them all by reflection through getSettingsFieldList
 * and getField. initializeElements must run before the other lookups: it names each element after
 * its field and fills keyNameIndex, which getKeyByName reads. Loading goes from a file or stream
 * into java.util.Properties. The keys are renamed with fieldNameToPropertyName, each Property
 * loads its own value, and any key that no property consumed is reported. Saving writes a fixed
 * header and then lets each element print itself.
 */
package ru.lanbetor.svace.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.version.SvaceVersion;

public abstract class AbstractSettings {
    /**
     * Written into the first header line of every saved file.
     */
    private final String settingsName; // for human-readable content of the files
    /**
     * Optional second object whose public settings fields are treated as part of this group;
     * getField falls back to it when a field does not belong to this object.
     */
    private final AbstractSettings extension;

    /**
     * Stays null until createKeyNameIndex runs, so getKeyByName, isKeyKnown and getKeyList() throw
     * NullPointerException before initializeElements.
     */
    protected Map<String, SettingsKey> keyNameIndex = null;

    /**
     * Applied both when naming elements from their fields and when renaming keys read from a
     * properties source, so the two sides always use the same mapping.
     */
    public String fieldNameToPropertyName(String fieldName) {
        // subclasses may override this to rename keys
        return fieldName;
    }

    /**
     * The name is required because it is printed in saved files; extension may be null.
     */
    public AbstractSettings(String settingsName, AbstractSettings extension) {
        if (settingsName == null)
            throw new NullPointerException();
        this.settingsName = settingsName;
        this.extension = extension;
    }

    public AbstractSettings(String settingsName) {
        this(settingsName, null /*no extension by default*/);
    }

    /**
     * Sets names of the settings elements stored in fields of this class
     * (fields whose type implements SettingsElementMarker) and builds the
     * index of keys by name.
     */
    protected void initializeElements() {
        // setPropNames must come first: createKeyNameIndex reaches elements through getElement,
        // which rejects an element whose toString is null, and it indexes keys by that string.
        setPropNames();
        createKeyNameIndex();
    }

    protected void setPropNames() {
        // Passes true so that sections get names as well, not only properties.
        List<Field> fieldList = getSettingsFieldList(true);
        for (final Field field : fieldList) {
            setPropName(field);
        }
    }

    private void setPropName(final Field field) {
        try {
            Object obj = getField(field);
            // The field is declared with an interface type, so the object it holds must also
            // implement MutableSettingsElement to accept a name; a null field value fails this
            // check too.
            ShorthandUtils.check(obj instanceof MutableSettingsElement, field.toString());

            MutableSettingsElement elem = (MutableSettingsElement) obj;
            String propertyName = fieldNameToPropertyName(field.getName());
            elem.setName(propertyName);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the exact same runtime class is accepted, and sections are skipped; each property
     * copies its value from the matching field of that, which is read through that's own extension
     * if needed.
     */
    public void copyFieldValues(AbstractSettings that) {
        ShorthandUtils.requireStrict(getClass() == that.getClass(), "" + that.getClass() + " instead of " + getClass());

        List<Field> fieldList = getSettingsFieldList(false);
        for (final Field field : fieldList) {
            Property thisProperty = getProperty(field);
            Property thatProperty = that.getProperty(field);
            thisProperty.copy(thatProperty);
        }
     }

    /**
     * Unknown names fail here instead of returning false; a known name with an unparseable value
     * already fails inside applyPropertyIfExist.
     */
    public void applyProperty(String propertyName, String propertyValue) {
        boolean exist = applyPropertyIfExist(propertyName, propertyValue);
        ShorthandUtils.checkStrict(exist, "Property " + propertyName + " doesn't exist");
    }

    /**
     * Returns false only when no property has this name; when a name matches but loadVal rejects
     * the value, the strict check fails.
     */
    public boolean applyPropertyIfExist(String propertyName, String propertyValue) {
        Optional<Property> prop = findProperyByName(propertyName);
        if (prop.isEmpty())
            return false;
        boolean isSuccess = prop.get().loadVal(propertyValue);
        ShorthandUtils.checkStrict(isSuccess, "Property " + propertyName + " can't have value '" + propertyValue + "'");
        return true;
    }

    /**
     * Rebuilds the property list by reflection on every call and returns the first property whose
     * getName equals the name exactly.
     */
    private Optional<Property> findProperyByName(String propertyName) {
        for (Property prop : getPropertyList()) {
            if (prop.getName().equals(propertyName)) {
                return Optional.of(prop);
            }
        }
        return Optional.empty();
    }

    /**
     * A missing file is silently skipped, and null means the caller does not collect the keys it
     * read.
     */
    public void applyFile(File settingsFile) throws IOException {
        if (settingsFile.exists()) {
            try (FileInputStream is = new FileInputStream(settingsFile)) {
                applyFromStream(is, "file '" + settingsFile + "'", null);
            }
        }
    }

    public void applyFromStream(InputStream is, String streamName, Set<String> propKeySetOrig) throws IOException {
        Properties props = new Properties();
        // Properties.load reads the stream as ISO-8859-1 with escapes, which matches the charset
        // used by saveSpecifiedElems.
        props.load(is);
        applyFromProperties(props, streamName, propKeySetOrig);
    }

    /**
     * If propKeySetOrig is non-null, it receives the keys after renaming, not the raw keys. For
     * example, with keys A and B, when some property's alias set contains A, then B is left over
     * and is passed to checkRenaming.
     */
    public void applyFromProperties(Properties props, String inputName, Set<String> propKeySetOrig) throws IOException {
        List<Property> propList = getPropertyList();
        Set<String> propOrigKeySet = collectKeys(props);
        Set<String> propRenamedKeySet = collectRenamedKeys(propOrigKeySet);
        if (propKeySetOrig != null) {
            propKeySetOrig.addAll(propRenamedKeySet);
        }

        // Renaming has to happen before loadProperty so that properties find their values under
        // the converted names; if two raw keys convert to the same name, the one renamed later
        // overwrites the other.
        renameProps(props, propOrigKeySet);

        for (Property pr : propList) {
            // loading properties
            pr.loadProperty(props);
            // names consumed by this property, including its aliases, are known
            propRenamedKeySet.removeAll(pr.getAliasSet());
        }

        // Whatever is left here was read from the input but taken by no property.
        checkRenaming(propRenamedKeySet);
    }

    private Set<String> collectKeys(Properties props) {
        Set<String> propOrigKeySet = CollectionUtils.createLinkedHashSet();
        // propertyNames also lists keys from the default Properties chain; the values are kept in
        // a linked set in the order they are enumerated.
        Enumeration<?> en = props.propertyNames();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            propOrigKeySet.add(key);
        }
        return propOrigKeySet;
    }

    private Set<String> collectRenamedKeys(Set<String> propOrigKeySet) {
        Set<String> propRenamedKeySet = CollectionUtils.createLinkedHashSet();
        for (String key : propOrigKeySet) {
            String convertedKey = fieldNameToPropertyName(key);
            propRenamedKeySet.add(convertedKey);
        }
        return propRenamedKeySet;
    }

    private void renameProps(Properties props, Set<String> propOrigKeySet) {
        for (String key : propOrigKeySet) {
            String convertedKey = fieldNameToPropertyName(key);
            if (!convertedKey.equals(key)) {
                Object prevProp = props.get(key);
                if (prevProp != null) {
                    props.remove(key);
                    props.put(convertedKey, prevProp);
                }
            }
        }
    }

    /**
     * Unused names never cause an exception: a name that splits into a known checker language is
     * ignored, and any other name is logged as an unknown property.
     */
    private void checkRenaming(Set<String> propRenamedKeySet) {
        if (!propRenamedKeySet.isEmpty()) {
            // report settings that were not loaded
            for (String name : propRenamedKeySet) {
                // not all keys related to checkers, thus check language
                Pair<Language, String> pair = WarnTypeUtils.splitToLangAndChecker(name);
                if (pair.first() != null) {
                    // keys of known checker languages are not reported
                } else {
                    SvLog.error.println("Unknown property: " + name);
                }
            }
        }
    }

    /**
     * Writes every element, sections included, with a default print configuration.
     */
    public void savePatch(File settingsFile) throws IOException {
        saveSpecifiedElems(settingsFile, getSettingsElementList());
    }

    /**
     * Missing parent directories are created first. An existing file is truncated, and it is
     * written as ISO-8859-1 so that applyFile can read it back.
     */
    public void saveSpecifiedElems(File settingsFile, List<SettingsElement> elemsToSave) throws IOException {
        File parentFile = settingsFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        SettingsPrintConfig config = new SettingsPrintConfig();
        try (PrintStream ps = new PrintStream(settingsFile, StandardCharsets.ISO_8859_1)) {
            saveSpecifiedElemsToStream(ps, elemsToSave, config);
        }
    }

    /**
     * The header is always written, even for an empty list; each element then prints itself with
     * the given config.
     */
    public void saveSpecifiedElemsToStream(PrintStream ps, List<SettingsElement> elemsToSave, SettingsPrintConfig config) {
        String toolName = getToolName();
        ps.println("# " + settingsName + ".");
        ps.println("#");
        ps.println("# This file was automatically generated with svace-" + SvaceVersion.getCurrent().toString() + ".");
        ps.println("# Use '" + toolName + "' to modify this file and see the list of possible keys.");
        ps.println("# Depending on location of this file, you might also need '--system' or '--global' option.");
        ps.println("# ");
        ps.println("# --------------");
        ps.println("# ");
        for (SettingsElement elem : elemsToSave) {
            elem.printElement(ps, config);
        }
    }

    /**
     * Subclasses can override this to change the tool named in the saved header.
     */
    protected String getToolName() {
        return "svace config";
    }

    /**
     * Takes only the fields declared by the runtime class itself, not its superclasses, plus all
     * public fields of the extension's class. Fields whose type does not implement
     * SettingsElementMarker are ignored, and addSections=false also drops SectionI fields.
     */
    private List<Field> getSettingsFieldList(boolean addSections) {
        final Class<? extends AbstractSettings> cl = this.getClass();

        Class<SettingsElementMarker> elemClass = SettingsElementMarker.class;
        Class<MutableSettingsElement> elemImplClass = MutableSettingsElement.class;
        Class<SectionI> sectClass = SectionI.class;

        List<Field> result = CollectionUtils.createArrayList();
        List<Field> source = CollectionUtils.createArrayList(cl.getDeclaredFields(), 0);

        if (extension != null) {
            final Class<? extends AbstractSettings> extCl = extension.getClass();
            Collections.addAll(source, extCl.getFields());
        }

        for (final Field field : source) {
            Class<?> fieldType = field.getType();
            // Any field declared as MutableSettingsElement or one of its implementations aborts
            // the whole scan, because fields must be declared with interface types.
            if (elemImplClass.isAssignableFrom(fieldType)) {
                throw new RuntimeException("Fields must be declared in interface type: " + field);
            }
            if (!addSections && sectClass.isAssignableFrom(fieldType)) {
                continue;
            }
            if (elemClass.isAssignableFrom(fieldType)) {
                result.add(field);
            }
        }

        return result;
    }

    /**
     * Maps each converted property name to its field, sections excluded; if two fields convert to
     * the same name, the one seen later wins.
     */
    protected Map<String, Field> collectFields() {
        Map<String, Field> name2field = new HashMap<>();
        for (Field field : getSettingsFieldList(false)) {
            String fieldName = field.getName();
            String propName = fieldNameToPropertyName(fieldName);
            name2field.put(propName, field);
        }
        return name2field;
    }

    /**
     * Every non-section settings field must hold a Property, otherwise the strict check fails.
     */
    private Property getProperty(Field field) {
        SettingsElement elem = getElement(field);
        ShorthandUtils.requireStrict(elem instanceof Property, "Given field is not property: " + field);
        return (Property) elem;
    }

    private SettingsElement getElement(Field field) {
        try {
            Object obj = getField(field);
            ShorthandUtils.requireStrict(obj instanceof SettingsElement, "Field is of unknown type: " + field);
            SettingsElement elem = (SettingsElement) obj;
            // This guard expects toString to be non-null once initializeElements has run, as its
            // message states.
            ShorthandUtils.requireStrict(elem.toString() != null, "Elements must be initialized before use. See AbstractSettings.initializeElements()");
            return elem;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Field.get throws IllegalArgumentException when the field belongs to the extension's class
     * rather than this one, and that exception triggers the retry on extension; with no extension,
     * it is rethrown.
     */
    private Object getField(Field field) throws IllegalAccessException {
        Object obj = null;
        try{
            obj = field.get(this);
        } catch (IllegalArgumentException e) {
            if (extension == null)
                throw e;
            obj = field.get(extension);
        }
        return obj;
    }

    /**
     * Built fresh on each call, in field-scan order, with sections excluded.
     */
    protected List<Property> getPropertyList() {
        List<Field> fieldList = getSettingsFieldList(false);
        List<Property> result = CollectionUtils.createArrayList();
        for (Field field : fieldList) {
            result.add(getProperty(field));
        }
        return result;
    }

    protected List<SettingsElement> getSettingsElementList() {
        List<Field> fieldList = getSettingsFieldList(true);
        List<SettingsElement> result = CollectionUtils.createArrayList();
        for (Field field : fieldList) {
            result.add(getElement(field));
        }
        return result;
    }

    /**
     * Keeps only SettingsKey elements; hidden keys are dropped unless includeHidden is true.
     */
    public List<SettingsKey> getKeyList(boolean includeHidden) {
        List<SettingsKey> keyList = CollectionUtils.createArrayList();
        for (SettingsElement elem : getSettingsElementList()) {
            if (elem instanceof SettingsKey) {
                SettingsKey key = (SettingsKey) elem;
                if (!includeHidden && key.isHidden())
                    continue;
                keyList.add(key);
            }
        }
        return keyList;
    }

    public boolean isKeyKnown(String warnType) {
        if (getKeyByName(warnType) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for an unknown name, so getKeyByNameSafe exists for callers that require the
     * key.
     */
    public SettingsKey getKeyByName(String keyName) {
        return keyNameIndex.get(keyName);
    }

    public SettingsKey getKeyByNameSafe(String keyName) {
        SettingsKey key = getKeyByName(keyName);
        ShorthandUtils.checkStrict(key != null, "Key " + keyName + " is unknown");
        return key;
    }

    /**
     * Removes the _colon_ marker so that it is exempt from the upper-case rule: FOO_colon_BAR
     * becomes FOOBAR and passes, while Foo fails.
     */
    private static String filterKeywords(String str) {
        return str.replace("_colon_", "");
    }

    /**
     * Only properties that are SettingsKey are indexed, under their toString, in property-list
     * order; a lower-case name fails the strict check.
     */
    private void createKeyNameIndex() {
        keyNameIndex = CollectionUtils.createLinkedHashMap();
        List<Property> propList = getPropertyList();
        // keys are not duplicated, because each is determined by it's unique field name
        for (Property prop : propList) {
            if (prop instanceof SettingsKey) {
                SettingsKey key = (SettingsKey) prop;
                String keyName = key.toString();
                ShorthandUtils.checkStrict(filterKeywords(keyName).equals(filterKeywords(keyName).toUpperCase()), "Error: Settings key '" + keyName + "' is not in upper case");
                keyNameIndex.put(keyName, key);
            }
        }
    }

    /**
     * Returns the index's own key set view, per Map.keySet, rather than a copy.
     */
    public Set<String> getKeyList() {
        return keyNameIndex.keySet();
    }

    /**
     * One "key = value" line per SettingsKey property; sections and non-key properties are left
     * out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        List<Field> fieldList = getSettingsFieldList(false);
        for (Field field : fieldList) {
            Property prop = getProperty(field);
            if (prop instanceof SettingsKey) {
                sb.append(prop);
                sb.append(" = ");
                sb.append(prop.storeVal());
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
