/*
 * Carries what is known about one file and also serves as a control message. An entry with no type
 * but a file means register, and one with neither means release; EXIT is such a release. The
 * constructor resolves file against the chroot.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;

class FileMetaData {
    public static final FileMetaData EXIT = new FileMetaData(null, null, null, null, null, null, false);

    public final SvaceObjectsType type;
    public final File fileInChroot;
    public final File file;
    public final File chroot;
    public final SvaceHash hash;
    public final String compilationId;
    public final String srcEncoding;

    public FileMetaData(
            SvaceObjectsType type,
            File chroot,
            File file,
            SvaceHash hash,
            String compilationId,
            String srcEncoding,
            boolean isCopy
    ) {
        this.type = type;
        fileInChroot = file;
        // With a chroot, file becomes the chroot itself when isCopy is set, and otherwise the path
        // joined under it; for example, chroot /r and file /a/b give /r/a/b.
        if (chroot != null) {
            this.file = isCopy ? chroot : new File(chroot, fileInChroot.getPath());
        } else {
            this.file = file;
        }
        this.chroot = chroot;
        this.hash = hash;
        this.compilationId = compilationId;
        this.srcEncoding = srcEncoding;
    }

    public boolean isRegisterCommand() {
        if (this.type == null && this.file != null) {
            return true;
        }
        return false;
    }

    public boolean isReleaseCommand() {
        if (this.type == null && this.file == null) {
            return true;
        }
        return false;
    }

    public File getNamedPipeFile() {
        return file;
    }
}
