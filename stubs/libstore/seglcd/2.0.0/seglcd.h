/* Library seglcd (stand-in for a ModusToolbox segment LCD middleware library). */
#ifndef SEGLCD_H
#define SEGLCD_H
int seglcd_show(const char *text);
#endif
