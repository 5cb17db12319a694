#!/usr/bin/env bash
# Stand-in for the scheduler's printPage.sh: renders a web page and prints it (with lp) on a printer.
# Usage: printPage.sh <url> [lp options, among them -d <printer>]
# The page is fetched with curl into the spool folder $HOME/spool/<printer>/ as <job>-page.html.
[ $# -ge 1 ] && [ -n "$1" ] || { echo "printPage.sh: no page to print" >&2; exit 2; }
url=$1
shift
. "$(dirname "$0")/lp-printer.sh" "$@"
mkdir -p "$spool" || exit 1
out=$spool/$(date +%s%N)-$$-page.html
if ! curl -fsS -o "$out" -- "$url"; then
    rm -f "$out"
    echo "printPage.sh: could not fetch $url" >&2
    exit 1
fi
