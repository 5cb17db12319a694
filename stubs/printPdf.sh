#!/usr/bin/env bash
# Stand-in for the scheduler's printPdf.sh: prints a PDF file (with lp) on a printer.
# Usage: printPdf.sh <file> [lp options, among them -d <printer>]
# A relative <file> is taken below $ATTACHMENT_DATA. The file is copied into the spool folder $HOME/spool/<printer>/.
[ $# -ge 1 ] && [ -n "$1" ] || { echo "printPdf.sh: no file to print" >&2; exit 2; }
file=$1
shift
case "$file" in
    /*) ;;
    *) file=$ATTACHMENT_DATA/$file ;;
esac
. "$(dirname "$0")/lp-printer.sh" "$@"
[ -f "$file" ] || { echo "printPdf.sh: file not found: $file" >&2; exit 1; }
mkdir -p "$spool" || exit 1
cp -- "$file" "$spool/$(date +%s%N)-$$-$(basename -- "$file")"
