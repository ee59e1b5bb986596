#!/bin/sh
# Stand-in for Windows Script Host (Cscript.exe) running the RTF print script, a Windows host
# program that can't be had here. It takes the arguments as PrinterService passes them (script,
# RTF file, printer name) and sends the RTF file to that printer queue as it is.
# stubs/setup.sh links it as stubs/bin/c:\Windows\SysWOW64\Cscript.exe, so that Java finds the
# name that PrinterService runs once stubs/bin is on PATH.
exec lp -s -d "$3" -o raw "$2"
