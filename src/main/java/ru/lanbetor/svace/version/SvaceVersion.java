package ru.lanbetor.svace.version;

public class SvaceVersion implements Comparable<SvaceVersion>
{
    public final int major;
    public final int minor;
    public final int patch;
    public final int revision;

    private static final SvaceVersion CURRENT = new SvaceVersion(3, 3, 2);

    private static final String CURRENT_SUFFIX = "";

    public static SvaceVersion getCurrent()
    {
        return CURRENT;
    }

    public static SvaceVersion fromString(String version)
    {
        // The dot is escaped because split takes a regular expression; "3.3" yields two parts and
        // is rejected as null.
        String [] split = version.split("\\.");
        if (split.length != 3 && split.length != 4)
        {
            return null;
        }

        try
        {
            // Integer.decode also accepts signs, "0x" hex and leading-zero octal, so "010" is read
            // as 8, not 10.
            int major = Integer.decode(split[0]);
            int minor = Integer.decode(split[1]);
            int patch = Integer.decode(split[2]);
            int revision;
            if (split.length == 4)
            {
                revision = Integer.decode(split[3]);
            }
            else
            {
                revision = 0;
            }

            return new SvaceVersion(major, minor, patch, revision);
        }
        catch (NumberFormatException e)
        {
            // Any non-numeric part, for example "3.x.2", gives null instead of an exception.
            return null;
        }
    }

    public SvaceVersion(int major, int minor, int patch)
    {
        this(major, minor, patch, 0);
    }

    public SvaceVersion(int major, int minor, int patch, int revision)
    {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.revision = revision;
    }

    @Override
    public int compareTo(SvaceVersion that)
    {
        // Fields are compared in significance order, so 3.4.0 sorts after 3.3.9.9.
        if (major < that.major) { return -1; }
        if (major > that.major) { return 1; }
        if (minor < that.minor) { return -1; }
        if (minor > that.minor) { return 1; }
        if (patch < that.patch) { return -1; }
        if (patch > that.patch) { return 1; }
        if (revision < that.revision) { return -1; }
        if (revision > that.revision) { return 1; }
        return 0;
    }

    @Override
    public int hashCode()
    {
        // Equal versions give equal hashes, but different versions can collide: 7.0.0 and 0.1.0
        // both hash to 7.
        return major + minor*7 + patch*19 + revision*11;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof SvaceVersion))
        {
            return false;
        }

        SvaceVersion that = (SvaceVersion) o;

        if (   major == that.major
            && minor == that.minor
            && patch == that.patch
            && revision == that.revision)
        {
            return true;
        }

        return false;
    }

    @Override
    public String toString()
    {
        String version = major + "." + minor + "." + patch;
        if (revision != 0)
        {
            version += "." + revision;
        }
        return version;
    }
}
