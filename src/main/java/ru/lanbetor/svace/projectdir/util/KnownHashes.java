/*
 * Empty abstract base type for the hash holders in this package.
 */
package ru.lanbetor.svace.projectdir.util;

abstract class KnownHashes {
}
