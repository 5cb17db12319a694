# Part of the printer stand-ins (sourced, not run): finds the printer among the lp options
# ("-d <printer>" or "-d<printer>") and names its spool folder $HOME/spool/<printer>/.
# Without -d, lp prints on the system default printer: the printer "default".
# Usage: . lp-printer.sh <lp options>   sets $printer and $spool.
printer=default
while [ $# -gt 0 ]; do
    case "$1" in
        -d) printer=$2; shift ;;
        -d*) printer=${1#-d} ;;
    esac
    shift
done
spool=$HOME/spool/$printer
