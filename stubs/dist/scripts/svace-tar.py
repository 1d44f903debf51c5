# Stand-in for the analyzer distribution's scripts/svace-tar.py, as SourceTarService runs it:
#
#     svace-tar.py c TARFILE ZSTD ZSTD-OPTION...
#
# It reads file names, one a line, on standard input, and writes them as a tar, compressed by ZSTD
# with the given options, to TARFILE. Names are taken relative to the current directory. With
# SVACE_TAR_REMOVE_FILES=yes each file is removed once it is in the archive.
import os
import subprocess
import sys
import tarfile


def main(args):
    if len(args) < 3 or args[0] != "c":
        sys.exit("usage: svace-tar.py c TARFILE ZSTD [ZSTD-OPTION...]")
    tar_path, zstd = args[1], args[2]
    remove_files = os.environ.get("SVACE_TAR_REMOVE_FILES") == "yes"
    zstd_proc = subprocess.Popen([zstd, "-q", "-f"] + args[3:] + ["-o", tar_path], stdin=subprocess.PIPE)
    with tarfile.open(fileobj=zstd_proc.stdin, mode="w|") as tar:
        for line in sys.stdin:
            name = line.rstrip("\n")
            if not name:
                continue
            tar.add(name)
            if remove_files:
                os.remove(name)
    zstd_proc.stdin.close()
    return zstd_proc.wait()


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
