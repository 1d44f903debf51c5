package ru.lanbetor.svace.warning;

/**
 * Special warning class marking its warnings as debug warnings.
 */
public class DebugWarningClass extends SimpleWarningClass
{
    private static final long serialVersionUID = -7560055528364294224L;

    public DebugWarningClass(String name)
    {
        super(name);
    }

    /**
     * Every warning of this class is flagged as a debug warning, whatever its name.
     */
    @Override
    public boolean isDebugWarning()
    {
        return true;
    }
}
