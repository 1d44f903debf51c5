package ru.lanbetor.svace.settings;

/**
 * Interface to encode warning properties. Objects of this interface can be passed to {@link WarnTypeSpecifiersBuilder}
 */
public interface WarnTypePropSpecifier {

    /**
     * Applies encoded warning properties to builder
     * @param warn builder to apply properties
     */
    public void apply (WarnTypeSpecifiersBuilder warn);
}
