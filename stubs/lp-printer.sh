# Part of the printer stand-ins (sourced, not run): finds the printer among the lp options
# ("-d <printer>" or "-d<printer>") and names its spool folder $HOME/spool/<printer>/.
# Usage: . lp-printer.sh <script name> <lp options>   sets $printer and $spool.
name=$1
shift
printer=""
while [ $# -gt 0 ]; do
    case "$1" in
        -d) printer=$2; shift ;;
        -d*) printer=${1#-d} ;;
    esac
    shift
done
[ -n "$printer" ] || { echo "$name: no printer given (lp option -d <printer>)" >&2; exit 1; }
spool=$HOME/spool/$printer
