#!/bin/sh
# Sets up the stand-ins that the server and its tests print to (run as root; safe to run again):
# CUPS with two queues, "Receipt" (the default printer) and "Labels", whose jobs' bytes are
# appended to /var/spool/cbs-printers/Receipt and /var/spool/cbs-printers/Labels; and builds the
# TSCLIB stand-in into stubs/lib/libTSCLIB.so and links the Cscript stand-in into stubs/bin.
set -e
cd "$(dirname "$0")"
if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null || ! command -v gcc >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups cups-client cups-bsd gcc >/dev/null
fi
install -m 0700 tofile /usr/lib/cups/backend/tofile
mkdir -p /var/spool/cbs-printers
chmod 755 /var/spool/cbs-printers
if ! lpstat -r 2>/dev/null | grep -q "is running"; then
    cupsd
    sleep 2
fi
for printer in Receipt Labels; do
    lpadmin -p "$printer" -E -v "tofile:/var/spool/cbs-printers/$printer"
done
lpadmin -d Receipt
mkdir -p lib
gcc -shared -fPIC -o lib/libTSCLIB.so tsclib.c
mkdir -p bin
ln -sf ../cscript.sh 'bin/c:\Windows\SysWOW64\Cscript.exe'
