/* Stand-in for the game's native library (libhellocpp.so): the real one holds the engine and the
 * game; this one only lets GameActivity.loadCLib load a real library. */
int hellocpp_loaded(void) { return 1; }
