#!/usr/bin/env bash
# Stand-in for the scheduler's printGS.sh: prints attachment files (via Ghostscript and lp) on a printer.
# Usage: printGS.sh "<file> [<file>...]" [lp options, among them -d <printer>]
# The files (one argument, separated by blanks) are copied into the printer's spool folder $HOME/spool/<printer>/.
[ $# -ge 1 ] && [ -n "$1" ] || { echo "printGS.sh: no file to print" >&2; exit 2; }
files=$1
shift
. "$(dirname "$0")/lp-printer.sh" "$@"
set -f
for f in $files; do
    [ -f "$f" ] || { echo "printGS.sh: file not found: $f" >&2; exit 1; }
done
mkdir -p "$spool" || exit 1
job=$(date +%s%N)-$$
for f in $files; do
    cp -- "$f" "$spool/$job-$(basename -- "$f")" || exit 1
done
