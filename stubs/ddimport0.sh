#!/usr/bin/env bash
# Stand-in for the media import script that $CD_HOME holds: imports the DICOM files under the
# given folders into this server with the import main (mellevex.dicom.DicomImport).
# Usage: ddimport0.sh [-d] <destination> <folder>...   (-d is taken and ignored)
[ "$1" = "-d" ] && shift
destination=$1
shift
cd "$(dirname "$0")/.." || exit 1
echo "Importing to $destination: $*"
exec mvn -q -B exec:java -Dexec.mainClass=mellevex.dicom.DicomImport -Dexec.args="$(printf "'%s' " "$@")"
