/* Library seglcd (stand-in for a ModusToolbox segment LCD middleware library): the display is the standard output. */
#include <stdio.h>
#include "seglcd.h"

int seglcd_show(const char *text)
{
    return printf("[seglcd] %s\n", text);
}
