/*
 * Stand-in for Pi4J's native library libpi4j.so, for running off a Raspberry Pi.
 * Pi4J loads this library when its GPIO controller shuts down, even on its
 * simulated platform, which calls none of the natives; so it defines nothing.
 * On a Pi, Pi4J's own library is used instead.
 */
