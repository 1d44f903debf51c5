package ru.lanbetor.svace.warning;

/**
 * Class defining role of symbol definition location for representation in warning traces.
 */
public class DefinitionRole extends WarningClassRole
{
    private static final long serialVersionUID = 2530190365430552042L;

    public DefinitionRole()
    {
        super("definition");
    }

    @Override
    public String toString()
    {
        // This label differs from the role name "definition" passed to the superclass.
        return "definition role";
    }
}
