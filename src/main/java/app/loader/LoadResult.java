/*
 * Mutable result holder with major, minor and patch version numbers, each starting at 0.
 */
package app.loader;

public final class LoadResult {

    public int versionMajor = 0;

    public int versionMinor = 0;

    public int versionPatch = 0;
}
