/* Library retarget-io (stand-in for the ModusToolbox retarget-io library): here the UART is the standard output. */
#include <stdio.h>
#include "retarget_io.h"

void retarget_io_init(void)
{
    setvbuf(stdout, NULL, _IONBF, 0);
    printf("retarget-io 1.4.0: standard output on the debug UART\n");
}
