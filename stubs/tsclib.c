/*
 * Stand-in for TSCLIB, the driver library of a TSC label printer (a device that can't be had
 * here), with only the functions that TSCService calls. openport opens the printer queue of that
 * name through "lp -d NAME -o raw", each call writes its TSPL command to it, and closeport ends
 * the job, so the queue receives the label program. stubs/setup.sh builds it into
 * stubs/lib/libTSCLIB.so. Each function returns 1 on success and 0 on failure, as TSCLIB does.
 */
#include <stdio.h>
#include <string.h>

static FILE *port;

static int command(const char *line)
{
    return port != NULL && fprintf(port, "%s\r\n", line) > 0;
}

int openport(const char *printername)
{
    char cmd[512];
    snprintf(cmd, sizeof cmd, "lp -s -d '%s' -o raw", printername);
    port = popen(cmd, "w");
    return port != NULL;
}

int closeport(void)
{
    int status = (port != NULL) ? pclose(port) : -1;
    port = NULL;
    return status == 0;
}

int sendcommand(const char *printercommand)
{
    return command(printercommand);
}

int setup(const char *width, const char *height, const char *speed, const char *density, const char *sensor,
          const char *vertical, const char *offset)
{
    char line[512];
    snprintf(line, sizeof line, "SIZE %s mm, %s mm\r\nSPEED %s\r\nDENSITY %s\r\n%s %s mm, %s mm", width, height, speed, density,
             strcmp(sensor, "1") == 0 ? "BLINE" : "GAP", vertical, offset);
    return command(line);
}

int clearbuffer(void)
{
    return command("CLS");
}

int printerfont(const char *x, const char *y, const char *fonttype, const char *rotation, const char *xmul, const char *ymul,
                const char *text)
{
    char line[1024];
    snprintf(line, sizeof line, "TEXT %s,%s,\"%s\",%s,%s,%s,\"%s\"", x, y, fonttype, rotation, xmul, ymul, text);
    return command(line);
}

int barcode(const char *x, const char *y, const char *type, const char *height, const char *readable, const char *rotation,
            const char *narrow, const char *wide, const char *code)
{
    char line[1024];
    snprintf(line, sizeof line, "BARCODE %s,%s,\"%s\",%s,%s,%s,%s,%s,\"%s\"", x, y, type, height, readable, rotation, narrow, wide, code);
    return command(line);
}

int printlabel(const char *set, const char *copy)
{
    char line[64];
    snprintf(line, sizeof line, "PRINT %s,%s", set, copy);
    return command(line);
}
