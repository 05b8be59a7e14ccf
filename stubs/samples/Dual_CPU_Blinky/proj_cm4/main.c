/* Sample project source (input for the stand-in ModusToolbox build system): counts on the segment LCD. */
#include <stdio.h>
#include "retarget_io.h"
#include "seglcd.h"

int main(void)
{
    char text[16];
    retarget_io_init();
    for (int i = 0; i < 3; i++) {
        snprintf(text, sizeof text, "%s %d", CORE_NAME, i);
        seglcd_show(text);
    }
    return 0;
}
